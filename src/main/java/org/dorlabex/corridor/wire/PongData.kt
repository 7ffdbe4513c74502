/*
 * Pairs a pong's decoded timestamp in seconds with its cleaned nodes.
 */
package org.dorlabex.corridor.wire

data class PongData(
    val timestamp: Long,
    val nodes: List<NodeRef>,
)
