package org.dorlabex.corridor.monitor

/**
 * This senator's own identity; the private key decrypts direct messages addressed to it.
 */
data class IdentityKeys(val publicKey: String, val alias: String, val privateKey: ByteArray)
