package org.dorlabex.corridor.monitor

/** Newest seq seen per author and slot in this process. */
class MessageStore {
    private val newest = HashMap<String, Long>()

    /** True once for each seq newer than any seen before for the message's author and slot. */
    fun isNew(message: MonitorMessage): Boolean = synchronized(newest) {
        val key = message.authorPub + "|" + message.slot
        MonitorPolicy.isNew(newest[key], message.seq).also { if (it) newest[key] = message.seq }
    }
}
