package org.dorlabex.corridor.monitor

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object MessageHighlight {
    /** True when the ISO-8601 [timestamp] falls on today's local date; false when it can't be read. */
    fun isToday(timestamp: String): Boolean {
        val instant = runCatching { Instant.parse(timestamp.trim()) }.getOrNull() ?: return false
        val zone = ZoneId.systemDefault()
        return instant.atZone(zone).toLocalDate() == LocalDate.now(zone)
    }
}
