/*
 * Keeps the keys of unread messages as a string set in SharedPreferences so that they survive
 * restarts.
 */
package org.dorlabex.corridor.monitor

import android.content.Context
import androidx.core.content.edit

/** Keys of the messages not yet read, kept in SharedPreferences across restarts. */
object UnreadStore {
    private const val PREFS = "dorlabex_unread"
    private const val KEY_IDS = "ids"

    /**
     * Joins author, slot and seq with '|'; for example, author ab, slot 2 and seq 7 give ab|2|7.
     */
    fun key(message: MonitorMessage): String = message.authorPub + "|" + message.slot + "|" + message.seq

    fun add(context: Context, messages: List<MonitorMessage>) {
        if (messages.isEmpty()) return
        // A set union, so a message added twice is stored once.
        val ids = load(context) + messages.map { key(it) }
        prefs(context).edit { putStringSet(KEY_IDS, ids) }
    }

    /**
     * Copied with toSet so that callers never hold the set SharedPreferences returned.
     */
    fun load(context: Context): Set<String> = prefs(context).getStringSet(KEY_IDS, null).orEmpty().toSet()

    fun clear(context: Context) {
        prefs(context).edit { remove(KEY_IDS) }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
