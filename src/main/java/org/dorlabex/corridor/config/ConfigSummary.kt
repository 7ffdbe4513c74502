package org.dorlabex.corridor.config

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Кратко обобщение на MonitorConfig за показване: алиасът, дали има identity
 * с частен ключ, и BEP44 публичният ключ.
 */
data class ConfigSummary(
    val alias: String?,
    val hasIdentity: Boolean,
    val bep44Public: String?,
) {
    /** Първите 8 символа от [bep44Public], с главни букви. */
    val bep44Short: String? get() = bep44Public?.take(8)?.uppercase()

    /** Дали [bep44Public] е сред наблюдаваните публични ключове. */
    fun impersonates(watched: Collection<String>): Boolean =
        bep44Public != null && watched.any { it == bep44Public }

    companion object {
        fun of(config: MonitorConfig): ConfigSummary {
            val identity = objectOf(config.identityJson)
            val bep44 = objectOf(config.bep44Json)

            // Blank or whitespace-only alias becomes null, so callers never see an empty name.
            val alias = identity?.optString("alias")?.trim()?.takeIf { it.isNotEmpty() }
            // Only the presence of the key is checked; its value is not validated here.
            val hasIdentity = identity != null && identity.has("private_key")
            // Normalised to lowercase so comparison with watched keys is case-insensitive only if
            // those are also lowercase; anything not exactly 64 characters yields null.
            val bep44Public = bep44
                ?.optString("pub")
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.length == 64 }

            return ConfigSummary(alias, hasIdentity, bep44Public)
        }

        /**
         * Взима `identity`/`bep44` под-обект, или самия JSON ако sub-обектът липсва.
         * `null` ако [text] е празен или не е валиден JSON обект.
         */
        private fun objectOf(text: String): JSONObject? {
            if (text.isBlank()) return null
            return try {
                val root = JSONObject(text)
                // The "identity" sub-object wins over "bep44"; with neither, the root object
                // itself is used.
                root.optJSONObject("identity") ?: root.optJSONObject("bep44") ?: root
            } catch (_: JSONException) {
                null
            }
        }
    }
}
