/*
 * Keeps a bounded list of verified nodes in private shared preferences, one space-separated line
 * per node, with the most recently verified nodes first. mergeVerified stamps incoming nodes with
 * the current time in seconds and puts them ahead of the stored entries. It then drops later
 * duplicates of a host and port and rewrites the whole list. Reading skips lines that are
 * malformed or more than a day old.
 */
package org.dorlabex.corridor.monitor

import android.content.Context
import androidx.core.content.edit
import org.dorlabex.corridor.wire.CompactNodes
import org.dorlabex.corridor.wire.NodeRef

/**
 * Локалният кеш с node-listовете от верифицирани PONG записи.
 *
 * Форматът е plain текст по ред:
 * `hex_id host port verified_unix`.
 */
object PongCache {
    private const val PREFS = "dorlabex_pong"
    private const val KEY_NODES = "nodes"
    private const val KEY_PUBLISHED = "published"

    // Горна граница на кешираните записи.
    private const val LIMIT = 400

    /** Кешираните върхове за seed на routing таблицата. */
    fun load(context: Context): List<NodeRef> = read(context, now()).map { it.node }

    /** Записва проверени възли най-отпред, без повторения по host и port. */
    fun mergeVerified(context: Context, nodes: List<NodeRef>) {
        val now = now()
        // New entries come first, so the filter below keeps them and drops an older stored entry
        // for the same host and port.
        val merged = CompactNodes.clean(nodes).map { Entry(it, now) } + read(context, now)
        val seen = HashSet<Pair<String, Int>>()
        // HashSet.add returns false for a pair already seen, so only the first occurrence of each
        // host and port survives.
        val unique = merged.filter { seen.add(it.node.host to it.node.port) }
        val bounded = unique.take(LIMIT)
        prefs(context).edit {
            putString(KEY_NODES, bounded.joinToString("\n") { formatLine(it) })
        }
    }

    /** Време на последния успешен публикуван PONG (ms), или 0. */
    fun lastPublish(context: Context): Long =
        prefs(context).getLong(KEY_PUBLISHED, 0L)

    /**
     * Stores the caller's value unchanged, and lastPublish returns it as stored.
     */
    fun markPublished(context: Context, at: Long) {
        prefs(context).edit { putLong(KEY_PUBLISHED, at) }
    }

    /**
     * Returns seconds, the unit of verifiedAt stamps and of the 86,400 window in isCurrent.
     */
    private fun now(): Long = System.currentTimeMillis() / 1000

    /**
     * At most LIMIT entries are returned, and only lines that parse are counted.
     */
    private fun read(context: Context, now: Long): List<Entry> =
        prefs(context).getString(KEY_NODES, "")
            .orEmpty()
            .lineSequence()
            .mapNotNull { parseLine(it, now) }
            .take(LIMIT)
            .toList()

    /** Stale = навършени 24 ч от verification. */
    internal fun isCurrent(stamp: Long, now: Long): Boolean =
        stamp > 0 && now - 86_400L <= stamp && stamp <= now

    private fun parseLine(line: String, now: Long): Entry? {
        // Exactly four fields are required, so a doubled space makes the line be skipped.
        val parts = line.trim().split(" ")
        if (parts.size != 4) return null
        val verifiedAt = parts[3].toLongOrNull() ?: return null
        // At now 87,401 a stamp of 1,000 is dropped, since 87,401 − 86,400 = 1,001 > 1,000, and
        // future stamps are dropped too.
        if (!isCurrent(verifiedAt, now)) return null
        val id = Keys.hex(parts[0]) ?: return null
        val nodeHost = parts[1]
        val port = parts[2].toIntOrNull() ?: return null
        // Applies the same CompactNodes.clean filter used on write, and the line is dropped if the
        // filter returns nothing.
        val node = CompactNodes.clean(listOf(NodeRef(id, nodeHost, port))).firstOrNull()
            ?: return null
        return Entry(node, verifiedAt)
    }

    private fun formatLine(entry: Entry): String =
        "${Keys.toHex(entry.node.id)} ${entry.node.host} ${entry.node.port} ${entry.verifiedAt}"

    private data class Entry(val node: NodeRef, val verifiedAt: Long)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
