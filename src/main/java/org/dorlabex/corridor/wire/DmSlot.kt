package org.dorlabex.corridor.wire

import java.util.Base64

/**
 * Канонична директна пощенска кутия. Собственикът е точно 32-байтовият Ed25519
 * публичен ключ; слотът е `dm` + първите 12 байта от него в долен hex регистър.
 */
object DmSlot {
    const val PREFIX = "dm"
    private const val BYTES = 12

    /**
     * Returns null for undecodable input or any key not exactly 32 bytes.
     */
    fun saltFor(identityBase64: String): String? {
        val raw = runCatching { Base64.getDecoder().decode(identityBase64.trim()) }
            .getOrNull()
            ?.takeIf { it.size == 32 }
            ?: return null
        return PREFIX + raw.copyOfRange(0, BYTES).joinToString("") { "%02x".format(it) }
    }

    /**
     * Checks only prefix and length, 2 + 24 = 26 characters, not that the rest is hex.
     */
    fun isDmSalt(salt: String): Boolean = salt.startsWith(PREFIX) && salt.length == PREFIX.length + BYTES * 2
}
