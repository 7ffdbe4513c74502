/*
 * Validates Ed25519 key pairs from identity JSON (Base64 fields) and BEP44 JSON (hex fields). Both
 * checks follow the same path: parse the text as an object, read the fields from the named
 * sub-object or the root, decode them, check lengths, then derive the public key from the first 32
 * private bytes and compare. The identity check also signs [probe] and verifies the signature.
 * Each check returns the first failure message it meets, in order, or null.
 */
package org.dorlabex.corridor.config

import java.util.Arrays
import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONException
import org.json.JSONObject

/**
 * Проверка на Ed25519 ключовете в identity и BEP44 JSON: формат (Base64/hex),
 * дължина и дали публичният ключ се извежда от частния. 32 байта е само seed,
 * при 64 се взимат първите 32 (seed).
 */
object KeyValidator {

    /**
     * Fixed message that the identity check signs and then verifies.
     */
    private val probe = "dorlabex-identity".toByteArray()

    /**
     * Проверява identity JSON. Връща null ако е годна (или празна),
     * иначе кратко причинно съобщение.
     */
    fun checkIdentity(text: String): String? {
        if (text.isBlank()) return null
        val root = parseObject(text) ?: return "идентичността не е JSON обект"
        // A missing field reads as an empty string, so it fails at the next check instead of
        // throwing.
        val identity = root.optJSONObject("identity") ?: root
        val priv = identity.optString("private_key").trim()
        val pub = identity.optString("public_key").trim()
        if (priv.isEmpty() || pub.isEmpty()) return "липсват private_key/public_key"
        val privBytes = decodeBase64(priv) ?: return "private_key не е base64"
        val pubBytes = decodeBase64(pub) ?: return "public_key не е base64"

        // A 64-byte private key passes this check, but a 48-byte one returns the length message.
        if (privBytes.size !in setOf(32, 64) || pubBytes.size != 32) {
            return "невалидна дължина на ключ"
        }

        // With a 64-byte key, bytes 32 to 63 are never read or compared.
        val priv32 = privBytes.copyOfRange(0, 32)
        val keyPair = Ed25519PrivateKeyParameters(priv32, 0)
        val derivedPub = keyPair.generatePublicKey().encoded
        if (!Arrays.equals(derivedPub, pubBytes)) return "ключовете не си съответстват"

        // Тестов подпис с частния ключ, проверен с публичния.
        val signer = Ed25519Signer().apply {
            init(true, keyPair)
            update(probe, 0, probe.size)
        }
        val signature = signer.generateSignature()
        val verifier = Ed25519Signer().apply {
            init(false, Ed25519PublicKeyParameters(pubBytes, 0))
            update(probe, 0, probe.size)
        }
        // This runs only after the derived public key has matched.
        if (!verifier.verifySignature(signature)) return "подписът не се проверява"
        return null
    }

    /**
     * Проверява BEP44 ключовете. Връща null ако са годни (или празни),
     * иначе кратко причинно съобщение.
     */
    fun checkBep44(text: String): String? {
        if (text.isBlank()) return null
        val root = parseObject(text) ?: return "BEP44 ключовете не са JSON обект"
        val bep44 = root.optJSONObject("bep44") ?: root
        val pubHex = bep44.optString("pub").trim()
        val privHex = bep44.optString("priv").trim()
        if (pubHex.isEmpty() || privHex.isEmpty()) return "липсват pub/priv"
        val pubBytes = decodeHex(pubHex) ?: return "pub не е hex"
        val privBytes = decodeHex(privHex) ?: return "priv не е hex"

        // The public key must be exactly 64 hex characters long.
        if (pubBytes.size != 32 || privBytes.size !in setOf(32, 64)) {
            return "невалидна дължина на ключ"
        }

        val priv32 = privBytes.copyOfRange(0, 32)
        val keyPair = Ed25519PrivateKeyParameters(priv32, 0)
        if (!Arrays.equals(keyPair.generatePublicKey().encoded, pubBytes)) {
            return "BEP44 ключовете не си съответстват"
        }
        return null
    }

    private fun parseObject(text: String): JSONObject? = try {
        JSONObject(text.trim())
    } catch (_: JSONException) {
        null
    }

    private fun decodeBase64(text: String): ByteArray? = try {
        // The basic Base64 decoder throws on characters outside its alphabet, and that becomes
        // null here.
        Base64.getDecoder().decode(text)
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun decodeHex(text: String): ByteArray? {
        // Odd lengths are rejected first, because the last two-character substring would otherwise
        // run past the end.
        if (text.length % 2 != 0) return null
        return try {
            // For example, "0aff" gives the bytes 0x0A and 0xFF, and toByte stores 0xFF as -1.
            ByteArray(text.length / 2) { i -> text.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        } catch (_: NumberFormatException) {
            null
        }
    }
}
