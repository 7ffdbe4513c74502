/*
 * Holds a node's id bytes with the host and port that reach it.
 */
package org.dorlabex.corridor.wire

data class NodeRef(
    val id: ByteArray,
    val host: String,
    val port: Int,
)
