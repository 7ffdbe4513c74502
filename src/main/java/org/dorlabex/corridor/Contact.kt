/*
 * Immutable value pairing a contact's alias with its key.
 */
package org.dorlabex.corridor

data class Contact(val alias: String, val key: String)
