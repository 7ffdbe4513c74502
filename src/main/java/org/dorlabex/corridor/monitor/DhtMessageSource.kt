package org.dorlabex.corridor.monitor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.dorlabex.corridor.wire.DhtClient
import org.dorlabex.corridor.wire.DhtRouter
import org.dorlabex.corridor.wire.DirectBox
import org.dorlabex.corridor.wire.DmSlot
import org.dorlabex.corridor.wire.NodeRef
import org.dorlabex.corridor.wire.ScsCodec
import org.json.JSONObject

/** Reads each listed key's ConsiliumEU item, and its direct-message slot for this identity, from the DHT. */
class DhtMessageSource(
    private val pubs: List<String>,
    routers: List<String>,
    private val ownAlias: String?,
    private val ownPub: String?,
    private val identity: IdentityKeys?,
    private val seeds: () -> List<NodeRef> = { emptyList() },
) : MessageSource, AutoCloseable {
    // Router strings that DhtRouter.parse rejects are dropped without error.
    private val client = DhtClient(routers.mapNotNull { DhtRouter.parse(it) })

    var diagnostics: String = ""
        private set

    override suspend fun poll(): List<MonitorMessage> = withContext(Dispatchers.IO) {
        // Seeds are re-read on each poll, and counters reset so diagnostics cover this poll alone.
        client.updateSeeds(seeds())
        client.resetStats()
        val found = ArrayList<MonitorMessage>()
        var invalid = 0
        // Salt of the slot where senders leave direct messages for this identity.
        val dmSalt = identity?.publicKey?.let { DmSlot.saltFor(it) }
        for (pub in pubs) {
            // Keys that are not valid hex are skipped without counting as invalid.
            val pubKey = Keys.hex(pub) ?: continue
            // An unset own key never matches, so every item is then treated as another sender's.
            val isOwn = ownPub?.equals(pub, ignoreCase = true) == true
            run main@{
                val item = client.getItem(pubKey, "ConsiliumEU") ?: return@main
                val payload = ScsCodec.parse(String(item.value))
                if (payload == null || !ScsCodec.verify(payload)) { invalid++; return@main }
                val type = payload.optString("type")
                val text = if (type == ScsCodec.TYPE_DIRECT) {
                    // A direct message not addressed to this identity, or one that fails to decrypt,
                    // drops this entry; the key's DM slot is still read.
                    directText(payload) ?: return@main
                } else {
                    payload.optString("message")
                }
                // Own items show the stored alias, or "-Anon" when blank, rather than the display
                // name.
                val name = if (isOwn) payload.optString("alias").ifBlank { "-Anon" } else ScsCodec.displayName(payload, ownAlias)
                found += MonitorMessage(
                    pub.lowercase(), item.seq, text, name,
                    payload.optString("timestamp"), true, isOwn, payload.optString("public_key").trim(), "ConsiliumEU",
                )
            }
            if (dmSalt != null) {
                // The DM slot is read whether or not the main item was found and valid; a failure
                // here ends this key's work.
                val dmItem = client.getItem(pubKey, dmSalt) ?: continue
                val dmPayload = ScsCodec.parse(String(dmItem.value))
                if (dmPayload == null || !ScsCodec.verify(dmPayload)) { invalid++; continue }
                if (dmPayload.optString("type") == ScsCodec.TYPE_DIRECT) {
                    val dm = directText(dmPayload) ?: continue
                    found += MonitorMessage(
                        pub.lowercase(), dmItem.seq, dm,
                        ScsCodec.displayName(dmPayload, ownAlias),
                        dmPayload.optString("timestamp"), true, isOwn, dmPayload.optString("public_key").trim(), dmSalt,
                    )
                }
            }
        }
        // Ends with the count of parsed-but-rejected records alongside network counters.
        diagnostics = "Ключове: ${pubs.size} · отговори: ${client.responses} · " +
                "грешки при изпращане: ${client.sendErrors} · невалидни записи: $invalid · " +
                "намерени: ${found.size}"
        found
    }

    /** Decrypt a senate_direct DM iff it is addressed to this senator. Null if not for us / corrupt. */
    private fun directText(payload: JSONObject): String? {
        val own = identity ?: return null
        // Matches the recipient by its base64 public key text, ignoring surrounding whitespace.
        if (payload.optString("to").trim() != own.publicKey.trim()) return null
        val sender = Keys.decodeBase64(payload.optString("public_key")) ?: return null
        val ownPub = Keys.decodeBase64(own.publicKey) ?: return null
        val box = Keys.decodeBase64(payload.optString("box")) ?: return null
        return String(DirectBox.open(box, sender, ownPub, own.privateKey) ?: return null)
    }

    override fun close() = client.close()
}
