package org.dorlabex.corridor.monitor

/**
 * Single in-process outbox; every map and id access holds lock, and ids restart at 1 each process.
 */
object Outbox {
    private val lock = Any()
    private val queue = LinkedHashMap<Long, PendingSend>()
    private val failed = LinkedHashMap<Long, PendingSend>()
    private var nextId = 1L

    /** Queues a new outbound send under a fresh id. */
    fun enqueue(text: String, alias: String, recipientKey: String?): PendingSend =
        synchronized(lock) {
            PendingSend(
                id = nextId++,
                text = text,
                alias = alias,
                recipientKey = recipientKey,
                createdAt = System.currentTimeMillis(),
            ).also { queue[it.id] = it }
        }

    /**
     * Oldest queued item (queue is a LinkedHashMap, so iteration order is insertion
     * order).
     */
    fun first(): PendingSend? = synchronized(lock) { queue.values.firstOrNull() }

    /** Success → take it out of the pending queue. */
    fun complete(id: Long) {
        synchronized(lock) { queue.remove(id) }
    }

    /** Give up on a queued item, move it to the failed set. */
    fun fail(id: Long) {
        synchronized(lock) {
            // Only an item still queued moves to failed; an unknown or completed id is ignored.
            val item = queue.remove(id)
            if (item != null) failed[id] = item
        }
    }

    /** Manual retry of a previously failed item (clears attempts). */
    fun retry(id: Long): PendingSend? = synchronized(lock) {
        val item = failed.remove(id)
        if (item != null) {
            item.attempts = 0
            // A fresh copy goes back at the queue tail with a new createdAt, so it waits behind
            // newer sends.
            val refreshed = item.copy(createdAt = System.currentTimeMillis(), attempts = 0)
            queue[refreshed.id] = refreshed
            refreshed
        } else {
            null
        }
    }

    fun nextDelay(attempts: Int): Long {
        var d = 15_000L
        // Attempts are clamped to 0..4: 15000, 30000, 60000, 120000, then capped at 120000.
        repeat(attempts.coerceIn(0, 4)) { d *= 2 }
        return d.coerceAtMost(120_000L)
    }

    const val WINDOW_MS: Long = 5 * 60 * 1000L
}
