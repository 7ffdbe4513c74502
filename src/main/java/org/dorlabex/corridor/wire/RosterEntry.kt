/*
 * One roster row: identity, alias and bep44 value, as pages carry them.
 */
package org.dorlabex.corridor.wire

data class RosterEntry(
    val identity: String,
    val alias: String,
    val bep44: String,
)
