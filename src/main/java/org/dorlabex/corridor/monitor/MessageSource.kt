package org.dorlabex.corridor.monitor

/** Where the monitor reads messages from on each cycle. */
interface MessageSource {
    suspend fun poll(): List<MonitorMessage>
}
