/*
 * Shared parsing rules for config text: splitting raw input into entries, validating pub keys and
 * router addresses, and clamping the poll interval.
 */
package org.dorlabex.corridor.config

object ConfigCodec {
    private const val HEX = "0123456789abcdef"

    /**
     * Any newline, carriage return, comma or semicolon separates entries, and blank pieces are
     * dropped, so "a, b;;c" gives [a, b, c].
     */
    fun lines(raw: String): List<String> =
        raw.split('\n', '\r', ',', ';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    fun normalizePubs(entries: Collection<String>): List<String> =
        entries
            .mapNotNull { raw ->
                val clean = raw.trim().lowercase()
                // A pub is kept only if it is exactly 64 characters, all lowercase hex after
                // lowercasing, so uppercase input is accepted and stored lowercase.
                if (clean.length == 64 && clean.all { it in HEX }) clean else null
            }
            .distinct()

    fun normalizeRouters(entries: Collection<String>): List<String> =
        entries.mapNotNull { raw ->
            val text = raw.trim()
            if (text.isEmpty()) return@mapNotNull null
            val split = text.lastIndexOf(':')
            val host: String
            val port: Int
            // No colon, or a colon at index 0, leaves the whole text as host on port 6881. ":80"
            // therefore becomes host ":80" with port 6881.
            if (split <= 0) {
                host = text
                port = 6881
            } else {
                host = text.substring(0, split).trim()
                // A non-numeric port such as "host:abc" drops the entry rather than falling back
                // to 6881.
                port = text.substring(split + 1).toIntOrNull() ?: return@mapNotNull null
            }
            if (host.isEmpty() || port !in 1..65535) null else "$host:$port"
        }.distinct()

    // Rounds an in-range value to the nearest multiple of 5.
    fun normalizePollSeconds(raw: String, fallback: Int = 30): Int {
        val value = raw.trim().toIntOrNull() ?: return fallback
        // Values outside 5..300 return the fallback. Otherwise adding 2 before the integer
        // division rounds, so 32 gives 30, 33 gives 35 and 298 gives 300.
        return if (value !in 5..300) fallback else ((value + 2) / 5 * 5)
    }
}
