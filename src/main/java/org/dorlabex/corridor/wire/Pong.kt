/*
 * Builds and reads a versioned, bencoded pong value that carries a timestamp and a compactly
 * encoded node list, capped at VALUE_LIMIT bytes. build cleans the nodes and encodes them, then
 * drops nodes until the value fits. parse reverses this and rejects any malformed value. isFresh
 * judges the decoded timestamp against a clock.
 */
package org.dorlabex.corridor.wire

import kotlin.math.abs

object Pong {
    const val SALT = "pong"
    const val VERSION = 1L
    const val MAX_AGE_SECONDS = 24L * 3600L
    const val MAX_NODES = 34
    const val VALUE_LIMIT = 1000

    fun build(
        nodes: List<NodeRef>,
        now: Long = System.currentTimeMillis() / 1000,
        limit: Int = MAX_NODES,
    ): ByteArray {
        var selected = CompactNodes.clean(nodes, limit)
        // Drop trailing nodes until the encoded value fits the limit.
        while (true) {
            val value = Bencode.encode(
                mapOf(
                    "v" to VERSION,
                    "ts" to now,
                    "n" to CompactNodes.encode(selected),
                ),
            )
            // An empty list ends the loop even if the value is still too large, so the loop always
            // finishes.
            if (value.size <= VALUE_LIMIT || selected.isEmpty()) return value
            selected = selected.dropLast(1)
        }
    }

    /**
     * Returns null on empty input, a decode failure, a wrong version, a missing or mistyped field,
     * or when no nodes survive cleaning.
     */
    fun parse(value: ByteArray): PongData? {
        if (value.isEmpty()) return null
        val decoded = runCatching { Bencode.decode(value) as? Map<*, *> }.getOrNull() ?: return null
        val version = decoded["v"] as? Long ?: return null
        if (version != VERSION) return null
        val timestamp = decoded["ts"] as? Long ?: return null
        val raw = decoded["n"] as? ByteArray ?: return null
        val nodes = CompactNodes.clean(CompactNodes.decode(raw))
        if (nodes.isEmpty()) return null
        return PongData(timestamp = timestamp, nodes = nodes)
    }

    /**
     * Future timestamps count too: with now at 100000 and maxAge at 86400, a timestamp of 186400
     * is fresh and 186401 is not.
     */
    fun isFresh(
        data: PongData,
        now: Long = System.currentTimeMillis() / 1000,
        maxAge: Long = MAX_AGE_SECONDS,
    ): Boolean = data.timestamp > 0 && abs(now - data.timestamp) <= maxAge
}
