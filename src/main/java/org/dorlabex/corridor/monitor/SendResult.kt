package org.dorlabex.corridor.monitor

/** Outcome of one send: [summary] explains it, [sent] is the published message on success. */
data class SendResult(
    val ok: Boolean,
    val summary: String,
    val sent: MonitorMessage? = null,
) {
    companion object {
        fun failed(summary: String) = SendResult(ok = false, summary = summary)
    }
}
