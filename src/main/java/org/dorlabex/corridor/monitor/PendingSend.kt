/*
 * Holds one outbound send that Outbox queues by id, moves to failed, and requeues on retry.
 */
package org.dorlabex.corridor.monitor

data class PendingSend(
    val id: Long,
    val text: String,
    val alias: String,
    val recipientKey: String?,
    val createdAt: Long,
    var attempts: Int = 0,
)
