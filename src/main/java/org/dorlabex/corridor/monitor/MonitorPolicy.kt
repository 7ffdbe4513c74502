package org.dorlabex.corridor.monitor

/**
 * Pure, testable polling policy for the monitor.
 *
 * Backoff only slows the *next* poll after a failure.
 */
object MonitorPolicy {

    /** Happy-path poll cadence. */
    const val POLL_INTERVAL_MS: Long = 30_000L

    /** Upper bound on backoff between polls after repeated failures. */
    const val MAX_BACKOFF_MS: Long = 300_000L

    /** Bounds the user-tunable poll cadence. */
    const val MIN_INTERVAL_SECONDS: Int = 5
    /**
     * Upper bound for the user-tunable cadence, in seconds.
     */
    const val MAX_INTERVAL_SECONDS: Int = 300

    /**
     * Delay before the next poll attempt.
     *
     * @param failures consecutive poll failures since the last success.
     * @param intervalMs base cadence, floored at one second.
     * @return the base when healthy; base × 2^min(failures, 8), capped at
     *   [MAX_BACKOFF_MS], when failing.
     */
    fun nextDelay(failures: Int, intervalMs: Long = POLL_INTERVAL_MS): Long {
        // Floors the base so a zero or negative interval cannot spin; 0 becomes 1000.
        val base = intervalMs.coerceAtLeast(1_000L)
        if (failures <= 0) return base
        var delay = base
        // Doubling stops at the cap each step, so it never overflows; 30000 with 3 failures gives
        // 240000, with 4 gives 300000.
        repeat(minOf(failures, 8)) { delay = (delay * 2).coerceAtMost(MAX_BACKOFF_MS) }
        return delay
    }

    /**
     * True when [incomingSeq] is strictly newer than the newest already-seen
     * sequence. `previousSeq == null` means nothing seen yet: everything is new.
     */
    fun isNew(previousSeq: Long?, incomingSeq: Long): Boolean =
        previousSeq == null || incomingSeq > previousSeq
}
