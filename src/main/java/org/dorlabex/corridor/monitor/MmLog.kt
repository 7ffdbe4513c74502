/*
 * Keeps a bounded, timestamped in-memory log; add, snapshot and clear all lock one object, so
 * snapshot returns a separate copy.
 */
package org.dorlabex.corridor.monitor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** In-app diagnostic log keeping the most recent [MAX_LINES] timestamped lines. */
object MmLog {
    private const val MAX_LINES = 300
    private val lines = ArrayDeque<String>()
    private val lock = Any()

    fun add(text: String) {
        val stamp = SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(Date())
        synchronized(lock) {
            lines.addLast("$stamp $text")
            // Once 300 lines are exceeded, the oldest lines are dropped first.
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun snapshot(): List<String> = synchronized(lock) { lines.toList() }

    fun clear() = synchronized(lock) { lines.clear() }
}
