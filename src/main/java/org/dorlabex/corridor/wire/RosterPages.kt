/*
 * Splits a roster into signed JSON pages of bounded size and turns received pages back into
 * verified entries. buildPages cleans the entries and packs them greedily by measured size, then
 * signs each page's canonical form without its sig key. parse rebuilds that same unsigned form and
 * checks it against the page's own src key before cleaning the rows. Both directions share clean
 * and the validators.
 */
package org.dorlabex.corridor.wire

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object RosterPages {
    const val SALT = "roster"
    const val TYPE = "senate_roster"
    const val MAX_PAGE_BYTES = 1000
    const val MAX_PAGES = 12
    private const val VERSION = 1L

    /**
     * Trims fields, lowercases bep44 and cuts aliases to 48 characters. The identity set is
     * updated only after both checks pass, so an invalid row never shadows a later valid one.
     * Among valid duplicates, the first one wins.
     */
    fun clean(entries: List<RosterEntry>): List<RosterEntry> {
        val out = ArrayList<RosterEntry>()
        val identities = HashSet<String>()
        for (entry in entries) {
            val identity = entry.identity.trim()
            val bep44 = entry.bep44.trim().lowercase()
            if (!validIdentity(identity) || !validBep44(bep44) || !identities.add(identity)) continue
            out.add(RosterEntry(identity, entry.alias.trim().take(48), bep44))
        }
        return out
    }

    fun buildPages(
        entries: List<RosterEntry>,
        identityPublic: String,
        privateKey: ByteArray,
        nowMs: Long = System.currentTimeMillis(),
    ): List<String> {
        val (now, groups) = run {
            val clean = clean(entries)
            val now = nowMs / 1000
            val groups = ArrayList<List<RosterEntry>>()
            var current = ArrayList<RosterEntry>()
            // Each entry joins the current page unless the measured page then exceeds the limit,
            // in which case it starts the next page. An entry still too big on its own makes
            // require throw IllegalArgumentException.
            for (entry in clean) {
                current.add(entry)
                // Measure the page with a placeholder in place of the signature.
                val probe = page(0, 1, current, now, identityPublic, "0".repeat(88))
                val size = probe.toString().toByteArray(Charsets.UTF_8).size
                if (size > MAX_PAGE_BYTES) {
                    current.removeAt(current.lastIndex)
                    require(current.isNotEmpty()) { "roster entry too large" }
                    groups.add(current)
                    current = arrayListOf(entry)
                }
            }
            if (current.isNotEmpty()) groups.add(current)
            now to groups
        }
        // The signed bytes are the canonical form of the page without a sig key, which is what
        // parse rebuilds before verifying.
        return groups.mapIndexed { index, group ->
            val unsigned = page(index, groups.size, group, now, identityPublic, null)
            val sig = Base64.getEncoder().encodeToString(
                Ed25519.sign(ScsCodec.canonicalize(unsigned), privateKey),
            )
            page(index, groups.size, group, now, identityPublic, sig).toString()
        }
    }

    fun parse(text: String): RosterPage? {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
        // optString and optLong give an empty string or 0 for missing keys, so a page lacking type
        // or version fails here.
        if (json.optString("type") != TYPE || json.optLong("v") != VERSION) return null
        val source = json.optString("src").trim()
        val sig = json.optString("sig").trim()
        val array = json.optJSONArray("c") ?: return null
        if (!validIdentity(source) || sig.isEmpty()) return null
        val unsigned = JSONObject()
        // Copies every key except sig so that the verified bytes match what was signed; any added
        // or altered field breaks verification.
        json.keys().forEach { key -> if (key != "sig") unsigned.put(key, json.get(key)) }
        val signature = runCatching { Base64.getDecoder().decode(sig) }.getOrNull() ?: return null
        val sender = runCatching { Base64.getDecoder().decode(source) }.getOrNull() ?: return null
        if (!Ed25519.verify(ScsCodec.canonicalize(unsigned), signature, sender)) return null
        val entries = buildList {
            for (index in 0 until array.length()) {
                val row = array.optJSONArray(index) ?: continue
                // Rows that are not three-element arrays are skipped instead of failing the page.
                if (row.length() != 3) continue
                add(
                    RosterEntry(
                        identity = row.optString(0),
                        alias = row.optString(1),
                        bep44 = row.optString(2),
                    ),
                )
            }
        }
        val clean = clean(entries)
        if (clean.isEmpty()) return null
        // Page counts are clamped, so 0 becomes 1 and 40 becomes 12; a missing count defaults to
        // 1, and missing at or n become 0.
        return RosterPage(
            source = source,
            at = json.optLong("at"),
            index = json.optInt("n"),
            pages = json.optInt("pages", 1).coerceIn(1, MAX_PAGES),
            entries = clean,
        )
    }

    /**
     * Page 0 uses the bare salt and later pages append their index: roster, roster1, roster2.
     */
    fun salt(index: Int): String = if (index == 0) SALT else "$SALT$index"

    fun validIdentity(value: String): Boolean =
        runCatching { Base64.getDecoder().decode(value).size == 32 }.getOrDefault(false)

    /**
     * Only lowercase hex passes, which is why clean lowercases the value before checking.
     */
    fun validBep44(value: String): Boolean =
        value.length == 64 && value.all { it in "0123456789abcdef" }

    private fun page(
        index: Int,
        pages: Int,
        group: List<RosterEntry>,
        at: Long,
        identityPublic: String,
        sig: String?,
    ): JSONObject {
        val entries = JSONArray()
        for (entry in group) {
            entries.put(JSONArray().put(entry.identity).put(entry.alias).put(entry.bep44))
        }
        return JSONObject()
            .put("type", TYPE)
            .put("v", VERSION)
            .put("at", at)
            .put("n", index)
            .put("pages", pages)
            .put("src", identityPublic)
            .put("c", entries).also { json ->
                if (sig != null) json.put("sig", sig)
            }
    }
}
