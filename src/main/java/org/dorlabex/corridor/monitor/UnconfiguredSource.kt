package org.dorlabex.corridor.monitor

/** The source while no key is watched: every poll finds nothing. */
class UnconfiguredSource : MessageSource {
    override suspend fun poll(): List<MonitorMessage> = emptyList()
}
