package org.dorlabex.corridor.monitor

/**
 * One entry in a channel's transcript. [pending]/[failed] describe an outbound
 * outbox placeholder.
 */
data class MonitorMessage(
    val authorPub: String,
    val seq: Long,
    val text: String,
    val alias: String = "",
    val timestamp: String = "",
    val verified: Boolean = false,
    val own: Boolean = false,
    val senderKey: String = "",
    val slot: String = "main",
    val pending: Boolean = false,
    val failed: Boolean = false,
    /** An inbound message not yet marked read. */
    val unread: Boolean = false,
    /** Key of the outbound outbox row this entry stands for. */
    val outboxId: Long = 0L,
    /** Recipient of an outbound outbox row, if any. */
    val recipientKey: String? = null,
    /** Set on entries from this device's outbox. */
    val delivered: Boolean = false,
)
