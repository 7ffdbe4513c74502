package org.dorlabex.corridor.monitor

import java.util.Base64
import org.dorlabex.corridor.config.KeyValidator
import org.json.JSONObject

/** Key texts to bytes, and the identity and BEP44 key pairs read from the settings' JSON. */
object Keys {
    private const val DIGITS = "0123456789abcdef"

    /** Hex text (either case) to bytes; null for an odd length or a non-hex character. */
    fun hex(text: String): ByteArray? {
        val clean = text.trim().lowercase()
        if (clean.length % 2 != 0 || clean.any { it !in DIGITS }) return null
        return ByteArray(clean.length / 2) {
            ((DIGITS.indexOf(clean[2 * it]) shl 4) or DIGITS.indexOf(clean[2 * it + 1])).toByte()
        }
    }

    fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "${DIGITS[(it.toInt() shr 4) and 0xf]}${DIGITS[it.toInt() and 0xf]}" }

    fun decodeBase64(text: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(text.trim()) }.getOrNull()

    /** The identity in [json] (root or `identity` object), or null when blank or rejected by KeyValidator. */
    fun identity(json: String): IdentityKeys? {
        if (json.isBlank() || KeyValidator.checkIdentity(json) != null) return null
        val root = JSONObject(json.trim())
        val identity = root.optJSONObject("identity") ?: root
        return IdentityKeys(
            publicKey = identity.optString("public_key").trim(),
            alias = identity.optString("alias").trim(),
            privateKey = decodeBase64(identity.optString("private_key")) ?: return null,
        )
    }

    /** The BEP44 pair in [json] (root or `bep44` object), or null when blank or rejected by KeyValidator. */
    fun bep44(json: String): Bep44Keys? {
        if (json.isBlank() || KeyValidator.checkBep44(json) != null) return null
        val root = JSONObject(json.trim())
        val bep44 = root.optJSONObject("bep44") ?: root
        return Bep44Keys(
            publicKey = hex(bep44.optString("pub")) ?: return null,
            privateKey = hex(bep44.optString("priv")) ?: return null,
        )
    }
}
