/*
 * Persists MonitorConfig in private shared preferences. The lists are stored as newline-joined
 * strings and parsed back with ConfigCodec.lines and the matching normalizer on each load.
 * Identity and bep44 JSON are stored and returned verbatim. The poll interval is clamped to 5..300
 * on load but not rounded.
 */
package org.dorlabex.corridor.config

import android.content.Context
import androidx.core.content.edit

class ConfigStore(context: Context) {

    /**
     * The application context is used so the store does not hold on to the caller's context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): MonitorConfig =
        MonitorConfig(
            watchedPubs = ConfigCodec.normalizePubs(ConfigCodec.lines(prefs.getString(KEY_PUBS, "") ?: "")),
            routers = ConfigCodec.normalizeRouters(ConfigCodec.lines(prefs.getString(KEY_ROUTERS, "") ?: "")),
            identityJson = prefs.getString(KEY_IDENTITY, "") ?: "",
            bep44Json = prefs.getString(KEY_BEP44, "") ?: "",
            pollSeconds = prefs.getInt(KEY_POLL, 30).coerceIn(5, 300)
        )

    fun save(config: MonitorConfig) {
        // The androidx edit extension applies all five writes together as one edit.
        prefs.edit {
            // Joining with newline matches the separator lines() splits on, so a save followed by
            // a load keeps the same entries.
            putString(KEY_PUBS, config.watchedPubs.joinToString("\n"))
            putString(KEY_ROUTERS, config.routers.joinToString("\n"))
            putString(KEY_IDENTITY, config.identityJson)
            putString(KEY_BEP44, config.bep44Json)
            putInt(KEY_POLL, config.pollSeconds)
        }
    }

    companion object {
        private const val PREFS = "dorlabex_monitor"
        private const val KEY_PUBS = "watched_pubs"
        private const val KEY_ROUTERS = "routers"
        private const val KEY_IDENTITY = "identity_json"
        private const val KEY_BEP44 = "bep44_json"
        private const val KEY_POLL = "poll_seconds"
    }
}
