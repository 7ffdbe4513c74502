/*
 * Holds a public and private key pair as raw byte arrays.
 */
package org.dorlabex.corridor.monitor

data class Bep44Keys(val publicKey: ByteArray, val privateKey: ByteArray)
