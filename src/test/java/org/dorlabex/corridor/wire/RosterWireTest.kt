/*
 * Tests the wire helpers by building inputs from fresh Member instances and putting them through
 * clean, build, encode, parse and decode pairs. They cover roster cleaning, paging, parsing and
 * salts; compact node encoding and public-address filtering; and the DM salts and node names
 * derived from an identity key.
 */
package org.dorlabex.corridor.wire

import org.dorlabex.corridor.Member
import org.dorlabex.corridor.monitor.Keys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RosterWireTest {
    @Test
    fun rosterPagesCleanSplitAndSalt() {
        val members = (1..10).map { Member("Сенатор $it") }
        // Keys are padded with spaces, aliases run 60 characters past the cap, and bep44 is
        // uppercased, so clean must trim, truncate and restore the case.
        val entries = members.map { RosterEntry(" ${it.identityPublic} ", "  ${it.alias}${"я".repeat(60)}", it.bep44Public.uppercase()) }
        // The duplicate of entry 0, the short key reusing member 0's bep44, and the altered key
        // with bep44 "zz" are all dropped, leaving 10.
        val clean = RosterPages.clean(entries + entries[0] + RosterEntry("AAAA", "x", members[0].bep44Public) +
            RosterEntry(members[1].identityPublic.replace('A', 'B'), "x", "zz"))
        assertEquals(10, clean.size)
        assertEquals(48, clean[0].alias.length)
        assertEquals(members[0].bep44Public, clean[0].bep44)

        val owner = Keys.identity(members[0].identityJson)!!
        val pages = RosterPages.buildPages(clean, owner.publicKey, owner.privateKey, nowMs = 7_000)
        // Ten long aliases cannot fit under MAX_PAGE_BYTES, so they must split across pages.
        assertTrue(pages.size > 1)
        assertTrue(pages.all { it.toByteArray().size <= RosterPages.MAX_PAGE_BYTES })
        val parsed = pages.map { RosterPages.parse(it)!! }
        assertEquals(clean, parsed.flatMap { it.entries })
        // nowMs 7_000 comes back as at 7, so the timestamp is stored in whole seconds.
        assertEquals(listOf(7L), parsed.map { it.at }.distinct())
        assertEquals(pages.indices.toList(), parsed.map { it.index })
        // Page 0 uses the bare "roster" salt, and later pages append their index.
        assertEquals(listOf("roster", "roster1", "roster12"), listOf(0, 1, 12).map { RosterPages.salt(it) })
    }

    @Test
    fun compactNodesKeepPublicAddressesOnly() {
        val id = ByteArray(20) { 5 }
        val nodes = listOf(NodeRef(id, "1.2.3.4", 6881), NodeRef(id, "200.100.50.255", 65535))
        // Five trailing bytes, fewer than one record, are ignored by decode.
        val decoded = CompactNodes.decode(CompactNodes.encode(nodes) + ByteArray(5))
        assertEquals(nodes.map { it.host to it.port }, decoded.map { it.host to it.port })
        assertTrue(decoded[0].id.contentEquals(id))
        val private = listOf("0.1.2.3", "10.0.0.1", "127.0.0.1", "100.64.0.1", "169.254.1.1", "172.16.0.1", "172.31.9.9",
            "192.168.0.1", "198.18.0.1", "192.0.2.1", "198.51.100.1", "203.0.113.1", "224.0.0.1", "1.2.3", "1.2.3.256", "a.b.c.d")
        assertEquals(emptyList<String>(), private.filter { CompactNodes.isPublic(it) })
        // These addresses sit just outside the 100.64 and 172.16–31 blocks.
        assertTrue(listOf("100.128.0.1", "172.32.0.1", "8.8.4.4").all { CompactNodes.isPublic(it) })
        // Clean removes the repeated node, the 19-byte id, port 0 and the private host, keeping
        // the order of the rest.
        val mixed = nodes + NodeRef(id, "1.2.3.4", 6881) + NodeRef(ByteArray(19), "5.5.5.5", 1) +
            NodeRef(id, "5.5.5.5", 0) + NodeRef(id, "10.0.0.1", 1) + NodeRef(id, "6.6.6.6", 2)
        assertEquals(listOf("1.2.3.4", "200.100.50.255", "6.6.6.6"), CompactNodes.clean(mixed).map { it.host })
        assertEquals(1, CompactNodes.clean(mixed, 1).size)
    }

    @Test
    fun dmSlotAndNodeNameAreStablePerKey() {
        val member = Member("Арес")
        // The salt is "dm" plus the first 24 hex digits of the decoded key, after trimming.
        val salt = DmSlot.saltFor(" ${member.identityPublic} ")!!
        assertEquals("dm" + Keys.toHex(java.util.Base64.getDecoder().decode(member.identityPublic)).take(24), salt)
        assertTrue(DmSlot.isDmSalt(salt))
        assertFalse(DmSlot.isDmSalt("roster"))
        assertNull(DmSlot.saltFor("AAAA"))
        assertNull(DmSlot.saltFor("не е base64"))

        val name = NodeName.forKey(member.identityPublic)
        // Surrounding whitespace does not change the name.
        assertEquals(name, NodeName.forKey("  ${member.identityPublic}\n"))
        assertTrue(Regex("(.+)-[0-9a-f]{4}").matches(name))
        assertTrue(NodeName.places.contains(name.substringBeforeLast('-')))
        assertNotEquals(name, NodeName.forKey(Member("Борис").identityPublic))
        // A blank key falls back to a fixed name.
        assertEquals("Безименен възел", NodeName.forKey(" "))
        assertEquals("$name-градина", NodeName.garden(member.identityPublic))
    }
}
