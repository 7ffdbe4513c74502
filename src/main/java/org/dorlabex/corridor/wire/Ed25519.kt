/*
 * Signs and verifies Ed25519 signatures through Bouncy Castle. sign reduces a 64-byte key to its
 * first 32 bytes as the seed and throws on any other size. verify answers false instead of
 * throwing for a key that is not 32 bytes, a signature that is not 64 bytes, or a runtime error.
 */
package org.dorlabex.corridor.wire

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Тайният ключ е seed (32 байта) или разгънатият 64-байтов.
 */
object Ed25519 {
    fun sign(message: ByteArray, privateKey: ByteArray): ByteArray {
        val seed = if (privateKey.size == 64) privateKey.copyOfRange(0, 32) else privateKey
        require(seed.size == 32) { "Очакван 32-байтов seed" }
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(seed, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun verify(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (e: RuntimeException) {
            false
        }
    }
}
