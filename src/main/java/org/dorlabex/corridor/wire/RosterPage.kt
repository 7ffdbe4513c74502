/*
 * A verified roster page: its signer, timestamp, page position and cleaned entries.
 */
package org.dorlabex.corridor.wire

data class RosterPage(
    val source: String,
    val at: Long,
    val index: Int,
    val pages: Int,
    val entries: List<RosterEntry>,
)
