package org.dorlabex.corridor.monitor

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dorlabex.corridor.Contact
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.wire.Bep44
import org.dorlabex.corridor.wire.RosterEntry
import org.dorlabex.corridor.wire.RosterPage
import org.dorlabex.corridor.wire.RosterPages
import org.json.JSONArray

/**
 * Roster exchange through the DHT: pull reads the signed roster pages of the watched keys and keeps
 * their entries; publish signs the own entry plus the kept ones and puts the pages under the own
 * BEP44 key.
 */
object RosterSync {
    private const val PREFS = "dorlabex_roster"
    private const val KEY_ENTRIES = "entries"

    /** Reads every watched key's roster pages; returns how many verified entries were read. */
    suspend fun pull(config: MonitorConfig, context: Context): Int = withContext(Dispatchers.IO) {
        val pubs = PongSync.watchedPubs(config)
        if (pubs.isEmpty()) return@withContext 0
        val pages = ArrayList<RosterPage>()
        val client = PongSync.dhtClient(config, context)
        try {
            for (pub in pubs) {
                val publicKey = Keys.hex(pub) ?: continue
                var index = 0
                var count = 1
                while (index < count) {
                    val item = client.getItem(publicKey, RosterPages.salt(index)) ?: break
                    val page = RosterPages.parse(String(item.value, Charsets.UTF_8)) ?: break
                    pages += page
                    count = page.pages
                    index++
                }
            }
        } finally {
            client.close()
        }
        val read = pages.sortedByDescending { it.at }.flatMap { it.entries }
        // Newest pages first, then what was kept before: clean keeps the first entry per identity.
        save(context, RosterPages.clean(read + entries(context)))
        if (read.isNotEmpty()) MmLog.add("ROSTER: прочетени ${read.size} записа")
        read.size
    }

    /** Puts the own entry and the kept ones as signed pages; returns how many pages a node accepted. */
    suspend fun publish(config: MonitorConfig, context: Context): Int = withContext(Dispatchers.IO) {
        val identity = Keys.identity(config.identityJson) ?: return@withContext 0
        val bep44 = Keys.bep44(config.bep44Json) ?: return@withContext 0
        val own = RosterEntry(identity.publicKey, identity.alias, Keys.toHex(bep44.publicKey))
        val pages = RosterPages.buildPages(listOf(own) + entries(context), identity.publicKey, identity.privateKey)
        val client = PongSync.dhtClient(config, context)
        try {
            pages.withIndex().count { (index, page) ->
                val salt = RosterPages.salt(index)
                val value = page.toByteArray(Charsets.UTF_8)
                val seq = (client.getItem(bep44.publicKey, salt)?.seq ?: 0L) + 1
                client.putMutable(bep44.publicKey, salt, seq, value, Bep44.sign(bep44.privateKey, seq, value, salt)) > 0
            }.also { MmLog.add("ROSTER: публикувани $it от ${pages.size} страници") }
        } finally {
            client.close()
        }
    }

    /** The kept roster as contacts to address. */
    fun contacts(context: Context): List<Contact> = entries(context).map { Contact(it.alias, it.identity) }

    private fun entries(context: Context): List<RosterEntry> {
        val array = runCatching { JSONArray(prefs(context).getString(KEY_ENTRIES, "[]")) }.getOrNull()
            ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONArray(it) }
            .map { RosterEntry(it.optString(0), it.optString(1), it.optString(2)) }
    }

    private fun save(context: Context, entries: List<RosterEntry>) {
        val array = JSONArray()
        entries.forEach { array.put(JSONArray().put(it.identity).put(it.alias).put(it.bep44)) }
        prefs(context).edit { putString(KEY_ENTRIES, array.toString()) }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
