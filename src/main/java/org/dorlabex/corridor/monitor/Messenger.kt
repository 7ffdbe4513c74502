/*
 * Builds a signed text payload and publishes it to the DHT as a mutable BEP44 item, either in a
 * fixed public slot or in a slot derived from a recipient's key. All three entry points call
 * publish, which runs on the IO dispatcher. It checks the text, keys and size, reads the current
 * item, then signs and stores the next seq. It reads the item back and returns a SendResult.
 * Progress goes to MmLog, and the DhtClient is built for each call and closed when the call ends.
 */
package org.dorlabex.corridor.monitor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.network.BootstrapPlan
import org.dorlabex.corridor.wire.Bep44
import org.dorlabex.corridor.wire.DhtClient
import org.dorlabex.corridor.wire.DhtRouter
import org.dorlabex.corridor.wire.DmSlot
import org.dorlabex.corridor.wire.NodeRef
import org.dorlabex.corridor.wire.ScsCodec

/**
 * Monitor messenger — builds an SCS payload signed with the monitor's identity
 * and publishes it to the monitor's own mutable BEP44 item.
 */
object Messenger {

    /** Maximum size of the UTF-8 encoded payload in bytes. */
    const val WIRE_LIMIT = 980

    /** Publish to the public slot. */
    suspend fun send(config: MonitorConfig, message: String): SendResult =
        publish(config, message, recipientPublic = null, seed = emptyList())

    /** Publish a direct message into the slot derived from the recipient's
     *  public key. Fails when the recipient key is unusable. */
    suspend fun sendDirect(
        config: MonitorConfig,
        message: String,
        recipientPublic: String,
    ): SendResult = publish(config, message, recipientPublic, emptyList())

    /** Publish using the given seed nodes for the DHT client. */
    suspend fun attempt(
        config: MonitorConfig,
        message: String,
        recipientPublic: String?,
        seed: List<NodeRef> = emptyList(),
    ): SendResult = publish(config, message, recipientPublic, seed)

    private suspend fun publish(
        config: MonitorConfig,
        message: String,
        recipientPublic: String?,
        seed: List<NodeRef>,
    ): SendResult = withContext(Dispatchers.IO) {
        // Trimming means a message of only whitespace fails here, before any key parsing or
        // network work.
        val text = message.trim()
        if (text.isEmpty()) return@withContext SendResult.failed("празно съобщение")

        // Two key sets are needed: the identity keys sign the payload content, and the BEP44 keys
        // sign the DHT item. If either fails to parse, the send fails.
        val identity = Keys.identity(config.identityJson)
            ?: return@withContext SendResult.failed("липсва идентичност")
        val bep44 = Keys.bep44(config.bep44Json)
            ?: return@withContext SendResult.failed("липсват BEP44 ключове")

        // runCatching turns codec exceptions, such as an unusable recipient key on the direct
        // path, into a failed result carrying the exception message.
        val payload = runCatching {
            if (recipientPublic.isNullOrBlank()) {
                ScsCodec.buildPayload(text, identity.alias, identity.publicKey, identity.privateKey)
            } else {
                ScsCodec.buildDirectPayload(
                    text, identity.alias, identity.publicKey, identity.privateKey, recipientPublic,
                )
            }
        }
            .getOrElse { return@withContext SendResult.failed(it.message ?: "невалиден получател") }
        // The slot is also the BEP44 salt. Public messages share one fixed salt, while each
        // recipient gets a separate item under the same author key.
        val slot = if (recipientPublic.isNullOrBlank()) {
            "ConsiliumEU"
        } else {
            DmSlot.saltFor(recipientPublic)
                ?: return@withContext SendResult.failed("невалиден получател")
        }

        // Guard the UTF-8 byte size, not the char count.
        val valueBytes = payload.toByteArray(Charsets.UTF_8)
        MmLog.add(
            "изпращане: ${text.length} знака · " +
                (if (recipientPublic == null) "всички" else "лично"),
        )
        MmLog.add("payload: ${valueBytes.size} байта")
        // The limit is in bytes, so Cyrillic text reaches it early: 600 Cyrillic characters
        // already take 1200 bytes before any payload fields are added.
        if (valueBytes.size > WIRE_LIMIT) {
            return@withContext SendResult.failed("над $WIRE_LIMIT байта")
        }

        // Router strings that DhtRouter.parse rejects are dropped silently, and the send fails
        // only when none remain.
        val routers = BootstrapPlan().addresses(config.routers)
            .mapNotNull { s -> DhtRouter.parse(s) }
        if (routers.isEmpty()) return@withContext SendResult.failed("няма рутери")
        val dht = DhtClient(routers, seed = seed)
        try {
            val existing = dht.getItem(bep44.publicKey, slot)
            // Example: a stored seq of 7 gives 8, and no stored item gives 1. Under BEP44, nodes
            // keep only a seq higher than the one they hold.
            val nextSeq = (existing?.seq ?: 0L) + 1L
            MmLog.add("слот: $slot")
            MmLog.add("seq: ${existing?.seq ?: 0L} -> $nextSeq")
            // The signature covers the seq, the value and the salt, so it can only be made after
            // nextSeq and slot are fixed.
            val signature = Bep44.sign(bep44.privateKey, nextSeq, valueBytes, slot)
            val ackCount = dht.putMutable(
                bep44.publicKey, slot, nextSeq, valueBytes, signature,
            )
            // Acceptance by nodes is not delivery; the read-back below checks visibility.
            MmLog.add(
                "PUT: токени ${dht.lastPutTokens} · пратени ${dht.lastPutSent} · " +
                    "приети $ackCount · 301 ${dht.lastPutConflicts} · 302 ${dht.lastPutStale} · " +
                    "без отговор ${dht.lastPutTimeouts} · други ${dht.lastPutOther}",
            )

            // Read-back: is the new seq visible in the DHT?
            val check = dht.getItem(bep44.publicKey, slot)
            // Visibility is only logged here; it does not change the result.
            MmLog.add("след PUT: видим=${(check?.seq ?: 0L) >= nextSeq} (seq ${check?.seq ?: 0L})")
            // Success rests only on at least one node accepting the put.
            if (ackCount > 0) {
                MmLog.add("резултат: приеха $ackCount · seq $nextSeq")
                // The payload is parsed back only to recover its timestamp, which is empty if
                // parsing yields nothing.
                val sent = ScsCodec.parse(payload)
                SendResult(
                    ok = true,
                    summary = "Публикувано · seq $nextSeq · приеха: $ackCount",
                    sent = MonitorMessage(
                        authorPub = Keys.toHex(bep44.publicKey),
                        seq = nextSeq,
                        text = text,
                        alias = identity.alias,
                        timestamp = sent?.optString("timestamp").orEmpty(),
                        verified = true,
                        own = true,
                        senderKey = identity.publicKey,
                        slot = slot,
                    ),
                )
            } else {
                MmLog.add("резултат: нито един възел не прие · seq $nextSeq")
                SendResult.failed("нито един възел не прие (seq $nextSeq)")
            }
        } catch (e: Exception) {
            // Exceptions from the DHT calls become a failed result instead of escaping to the
            // caller.
            MmLog.add("грешка при изпращане: ${e.message}")
            SendResult.failed(e.message ?: "грешка")
        } finally {
            // Runs on every exit from the try block, including the early returns and caught
            // exceptions.
            dht.close()
        }
    }
}
