package org.dorlabex.corridor.monitor

/**
 * Result of parsing an outgoing message: the text to send, the chosen recipient key
 * (null for broadcast), or an error describing why the input was rejected.
 */
data class Addressed(val text: String, val recipientKey: String?, val error: String? = null)
