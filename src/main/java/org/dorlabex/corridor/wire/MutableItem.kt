package org.dorlabex.corridor.wire

/**
 * Един изменяем елемент от BEP44: ключ, стойност, пореден номер и подпис.
 */
data class MutableItem(
    val key: ByteArray,
    val value: ByteArray,
    val seq: Long,
    val sig: ByteArray,
)
