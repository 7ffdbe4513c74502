package org.dorlabex.corridor.wire

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * BEP-44 (DHT Storage): изменяемые значения, подписанные Ed25519 (открытый ключ K = 32 байта).
 *
 * Подписываются bencode-байты {salt?, seq, v} в алфавитном порядке ключей; `salt`
 * включается, только если он непуст. Цель для `get`/`put` — SHA-1(K + salt).
 */
object Bep44 {

    /** Цель BEP-44 для изменяемого значения: SHA-1(ключ + salt). */
    fun target(publicKey: ByteArray, salt: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-1")
        md.update(publicKey)
        // An empty salt adds nothing, so the target is then SHA-1(K).
        if (salt.isNotEmpty()) md.update(salt.toByteArray(Charsets.UTF_8))
        return md.digest()
    }

    /** Байты для подписи/проверки изменяемого значения: {salt?, seq, v} в bencode. */
    fun signedBytes(seq: Long, value: ByteArray, salt: String): ByteArray {
        val out = ByteArrayOutputStream()
        if (salt.isNotEmpty()) {
            val saltBytes = salt.toByteArray(Charsets.UTF_8)
            // The buffer is written by hand in key order salt, seq, v, with no outer d…e. For
            // example, seq 1 and v "ab" with no salt give 3:seqi1e1:v2:ab.
            out.write("4:salt${saltBytes.size}:".toByteArray(Charsets.US_ASCII))
            out.write(saltBytes)
        }
        out.write("3:seqi${seq}e".toByteArray(Charsets.US_ASCII))
        out.write("1:v${value.size}:".toByteArray(Charsets.US_ASCII))
        out.write(value)
        return out.toByteArray()
    }

    /** Подпись изменяемого значения Ed25519-ключом владельца. */
    fun sign(privateKey: ByteArray, seq: Long, value: ByteArray, salt: String): ByteArray =
        Ed25519.sign(signedBytes(seq, value, salt), privateKey)

    /** Проверка подписи изменяемого значения открытым ключом. */
    fun verify(
        publicKey: ByteArray, signature: ByteArray,
        seq: Long, value: ByteArray, salt: String,
    ): Boolean {
        // Ed25519 keys are 32 bytes and signatures 64 bytes; any other size is rejected before the
        // key is constructed.
        if (publicKey.size != 32 || signature.size != 64) return false
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            val bytes = signedBytes(seq, value, salt)
            verifier.update(bytes, 0, bytes.size)
            verifier.verifySignature(signature)
        } catch (_: RuntimeException) {
            false
        }
    }
}
