package org.dorlabex.corridor.wire

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * SCS payloads: signed JSON objects with `type`, `alias`, `public_key` (base64 Ed25519), `timestamp`
 * and `message`, or `to` and `box` for a direct message. `sig` is the base64 Ed25519 signature over
 * the canonical form of every other field.
 */
object ScsCodec {
    const val TYPE_PUBLIC = "senate_message"
    const val TYPE_DIRECT = "senate_direct"

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun parse(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

    /** UTF-8 JSON with the keys sorted at every level and no spaces. */
    fun canonicalize(json: JSONObject): ByteArray =
        StringBuilder().also { write(it, json) }.toString().toByteArray(Charsets.UTF_8)

    /** True when `sig` is a valid signature by `public_key` over the payload without `sig`. */
    fun verify(payload: JSONObject): Boolean {
        val signature = decode(payload.optString("sig")) ?: return false
        val publicKey = decode(payload.optString("public_key")) ?: return false
        val unsigned = JSONObject()
        payload.keys().forEach { key -> if (key != "sig") unsigned.put(key, payload.get(key)) }
        return Ed25519.verify(canonicalize(unsigned), signature, publicKey)
    }

    fun buildPayload(text: String, alias: String, publicKey: String, privateKey: ByteArray): String =
        sign(base(TYPE_PUBLIC, alias, publicKey).put("message", text), privateKey)

    /** A direct message: [text] sealed with [DirectBox] for [recipientPublic] (base64 Ed25519 key). */
    fun buildDirectPayload(
        text: String,
        alias: String,
        publicKey: String,
        privateKey: ByteArray,
        recipientPublic: String,
    ): String {
        val recipient = decode(recipientPublic)?.takeIf { it.size == 32 }
            ?: throw IllegalArgumentException("невалиден ключ на получателя")
        val sender = decode(publicKey) ?: throw IllegalArgumentException("невалиден собствен ключ")
        val box = DirectBox.seal(text.toByteArray(Charsets.UTF_8), sender, recipient)
        val payload = base(TYPE_DIRECT, alias, publicKey)
            .put("to", recipientPublic.trim())
            .put("box", Base64.getEncoder().encodeToString(box))
        return sign(payload, privateKey)
    }

    /** The sender's alias, or the key's [NodeName] when the alias is blank or is the own alias. */
    fun displayName(payload: JSONObject, ownAlias: String?): String {
        val alias = payload.optString("alias").trim()
        val taken = !ownAlias.isNullOrBlank() && alias.equals(ownAlias.trim(), ignoreCase = true)
        return if (alias.isEmpty() || taken) NodeName.forKey(payload.optString("public_key")) else alias
    }

    /** UTC ISO-8601 with milliseconds; fixed width, so the texts sort in time order. */
    fun timestamp(ms: Long): String = stamp.format(Instant.ofEpochMilli(ms))

    private fun base(type: String, alias: String, publicKey: String): JSONObject = JSONObject()
        .put("type", type)
        .put("alias", alias)
        .put("public_key", publicKey.trim())
        .put("timestamp", timestamp(System.currentTimeMillis()))

    private fun sign(payload: JSONObject, privateKey: ByteArray): String {
        val sig = Ed25519.sign(canonicalize(payload), privateKey)
        return payload.put("sig", Base64.getEncoder().encodeToString(sig)).toString()
    }

    private fun decode(text: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(text.trim()) }.getOrNull()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            is JSONObject -> {
                out.append('{')
                value.keys().asSequence().sorted().forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    quote(out, key)
                    out.append(':')
                    write(out, value.get(key))
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (i in 0 until value.length()) {
                    if (i > 0) out.append(',')
                    write(out, value.get(i))
                }
                out.append(']')
            }
            is String -> quote(out, value)
            null, JSONObject.NULL -> out.append("null")
            else -> out.append(value.toString())
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }
}
