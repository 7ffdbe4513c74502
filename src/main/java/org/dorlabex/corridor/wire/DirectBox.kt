/*
 * Encrypts a message to the holder of an Ed25519 key and opens it again. seal agrees a secret
 * between a fresh X25519 key and the recipient's key mapped to Montgomery form, derives a key with
 * HKDF-SHA256 and encrypts with ChaCha20-Poly1305, authenticating the sender's public key. The box
 * is the 32-byte ephemeral key, the 12-byte nonce, then ciphertext and a 16-byte tag. open splits
 * it the same way and rederives the key from its own seed.
 */
package org.dorlabex.corridor.wire

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

object DirectBox {
    private const val KEY_BYTES = 32
    const val NONCE_BYTES = 12
    const val INFO = "dorlabex-direct-v1"

    fun seal(
        message: ByteArray,
        senderPublic: ByteArray,
        recipientPublic: ByteArray,
        ephemeralSeed: ByteArray? = null,
        nonce: ByteArray? = null,
    ): ByteArray {
        // Fixed ephemeralSeed and nonce make the output repeatable; null draws them from
        // SecureRandom.
        val ephemeral = ephemeralSeed ?: random(KEY_BYTES)
        val ephemeralPublic = ByteArray(KEY_BYTES)
        X25519.scalarMultBase(ephemeral, 0, ephemeralPublic, 0)
        val recipientCurve = ed25519PublicToX25519(recipientPublic)
        val shared = ByteArray(KEY_BYTES)
        X25519.scalarMult(ephemeral, 0, recipientCurve, 0, shared, 0)
        // open salts with the ephemeral key plus its own curve key, so the keys match only when
        // ownPublic is the recipient key.
        val key = hkdf(shared, ephemeralPublic + recipientCurve, KEY_BYTES)
        val actualNonce = nonce ?: random(NONCE_BYTES)
        val cipher = ChaCha20Poly1305()
        // A 128-bit tag covers senderPublic as associated data, which is not sent in the box, so
        // open needs the same sender key.
        cipher.init(true, AEADParameters(KeyParameter(key), 16 * 8, actualNonce, senderPublic))
        val output = ByteArray(cipher.getOutputSize(message.size))
        val used = cipher.processBytes(message, 0, message.size, output, 0)
        val final = used + cipher.doFinal(output, used)
        return ephemeralPublic + actualNonce + output.copyOf(final)
    }

    fun open(
        box: ByteArray,
        senderPublic: ByteArray,
        ownPublic: ByteArray,
        ownSeed: ByteArray,
    ): ByteArray? {
        // The minimum is 32 + 12 + 16 = 60 bytes, where the ciphertext is the tag alone.
        if (box.size < KEY_BYTES + NONCE_BYTES + 16) return null
        val ephemeral = box.copyOfRange(0, KEY_BYTES)
        val nonce = box.copyOfRange(KEY_BYTES, KEY_BYTES + NONCE_BYTES)
        val ciphertext = box.copyOfRange(KEY_BYTES + NONCE_BYTES, box.size)
        return try {
            val ownCurve = ed25519PublicToX25519(ownPublic)
            val ownPrivateCurve = ed25519SeedToX25519(ownSeed)
            val shared = ByteArray(KEY_BYTES)
            X25519.scalarMult(ownPrivateCurve, 0, ephemeral, 0, shared, 0)
            // A low-order ephemeral point yields an all-zero secret, which is rejected here.
            if (shared.all { it == 0.toByte() }) return null
            val key = hkdf(shared, ephemeral + ownCurve, KEY_BYTES)
            val cipher = ChaCha20Poly1305()
            cipher.init(false, AEADParameters(KeyParameter(key), 16 * 8, nonce, senderPublic))
            val output = ByteArray(cipher.getOutputSize(ciphertext.size))
            val used = cipher.processBytes(ciphertext, 0, ciphertext.size, output, 0)
            val final = used + cipher.doFinal(output, used)
            output.copyOf(final)
        } catch (e: Exception) {
            null
        }
    }

    fun ed25519PublicToX25519(publicKey: ByteArray): ByteArray {
        require(publicKey.size == KEY_BYTES) { "Очакван 32-байтов Ed25519 ключ" }
        // Bit 255 holds the x sign; the rest, reversed from little-endian, is y.
        val y = publicKey.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() }
        val yInteger = BigInteger(1, y.reversedArray())
        require(yInteger < P) { "Невалиден Ed25519 ключ" }
        val numerator = BigInteger.ONE.add(yInteger).mod(P)
        val denominator = BigInteger.ONE.subtract(yInteger).mod(P)
        // u = (1 + y) / (1 - y) mod p; y = 1 makes modInverse throw.
        val montgomeryU = numerator.multiply(denominator.modInverse(P)).mod(P)
        // toByteArray is big-endian and may add a leading zero byte, giving 33 bytes; reading from
        // the end writes the value little-endian and skips that byte, and a shorter value leaves
        // the top bytes zero.
        val littleEndian = montgomeryU.toByteArray()
        return ByteArray(KEY_BYTES).also { output ->
            for (index in 0 until minOf(KEY_BYTES, littleEndian.size)) {
                output[index] = littleEndian[littleEndian.size - 1 - index]
            }
        }
    }

    fun ed25519SeedToX25519(seed: ByteArray): ByteArray {
        require(seed.size >= KEY_BYTES) { "Очакван 32-байтов seed" }
        // Only the first 32 bytes are hashed, as Ed25519 does, so the clamped scalar pairs with
        // ed25519PublicToX25519 of the matching public key.
        val digest = MessageDigest.getInstance("SHA-512").digest(seed.copyOfRange(0, KEY_BYTES))
        return digest.copyOfRange(0, KEY_BYTES).also {
            it[0] = (it[0].toInt() and 248).toByte()
            it[31] = (it[31].toInt() and 0x7f).toByte()
            it[31] = (it[31].toInt() or 0x40).toByte()
        }
    }

    fun hkdf(ikm: ByteArray, salt: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        // The PRK is an HMAC keyed by the salt over the shared secret; each expand block is
        // HMAC(prk, previous || INFO || counter), so 32 bytes take one block.
        val prk = mac.doFinal(ikm)
        val output = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        while (offset < length) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(previous)
            mac.update(INFO.toByteArray())
            mac.update(counter.toByte())
            previous = mac.doFinal()
            val count = minOf(previous.size, length - offset)
            System.arraycopy(previous, 0, output, offset, count)
            offset += count
            counter++
        }
        return output
    }

    private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
}
