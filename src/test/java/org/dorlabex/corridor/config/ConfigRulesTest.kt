/*
 * Unit-tests the config rules without the UI: normalizing keys, routers and poll intervals,
 * reading an import bundle, validating key JSON and summarizing a config. Each check pins one
 * input to the exact output or error text that the settings screen relies on.
 */
package org.dorlabex.corridor.config

import org.dorlabex.corridor.Member
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigRulesTest {
    private val ares = Member("Арес")
    private val boris = Member("Борис")

    @Test
    fun codecNormalizesPubsRoutersAndPollSeconds() {
        val pub = "Ab".repeat(32)
        // One valid key in mixed case yields one entry: its lowercase copy is a duplicate, xyz is
        // not hex, and 63 characters are one short of 64.
        assertEquals(listOf("ab".repeat(32)), ConfigCodec.normalizePubs(ConfigCodec.lines("$pub, ${pub.lowercase()};xyz\n" + "a".repeat(63))))
        // A bare host gets port 6881, spaces are trimmed, the repeated host:7000 is dropped, a
        // non-numeric or zero port drops the entry, and a bracketed IPv6 address is kept.
        assertEquals(
            listOf("localhost:6881", "host:7000", "[::1]:9"),
            ConfigCodec.normalizeRouters(listOf("localhost", " host:7000 ", "host:7000", "host:port", "host:0", "[::1]:9")),
        )
        // Values round to a multiple of 5 (7 gives 5, 8 gives 10); 4, below the minimum, and x
        // both fall back to the default 30 rather than being clamped.
        assertEquals(listOf(5, 10, 300, 30, 30, 40), listOf("7", "8", "300", "4", "x", "40").map { ConfigCodec.normalizePollSeconds(it) })
        // 301 is above the 300 maximum, so the given default 15 is returned.
        assertEquals(15, ConfigCodec.normalizePollSeconds("301", 15))
    }

    @Test
    fun bundleReadsNestedOrRootKeysAndMergesRouters() {
        // Routers may also come as one semicolon-separated string.
        val nested = BundleCodec.parse(
            """{"identity": ${ares.identityJson}, "bep44": ${ares.bep44Json}, "routers": "a:1;b:2", "watched_pubs": ["${boris.bep44Public}"]}""",
        )!!
        assertEquals("Арес", JSONObject(nested.identityJson).getString("alias"))
        assertEquals(ares.bep44Public, JSONObject(nested.bep44Json).getString("pub"))
        assertEquals(listOf(boris.bep44Public), nested.pubs)
        // Merging keeps the existing routers in order and appends bundle routers not yet present:
        // b:2 is already there, so only a:1 is added.
        assertEquals("b:2\nc:3\na:1", nested.mergeRouters("b:2\nc:3"))
        // A bare identity object at the root is read as identity alone, leaving bep44 empty.
        val root = BundleCodec.parse(ares.identityJson)!!
        assertEquals("", root.bep44Json)
        assertEquals(ares.identityPublic, JSONObject(root.identityJson).getString("public_key"))
        // JSON with neither identity nor bep44 data gives null, as does text that is not JSON.
        assertNull(BundleCodec.parse("""{"other": 1}"""))
        assertNull(BundleCodec.parse("не е json"))
    }

    @Test
    fun keyValidatorChecksEncodingLengthAndPairs() {
        // null means valid; a wrapped identity object and a blank value both pass.
        assertNull(KeyValidator.checkIdentity(ares.identityJson))
        assertNull(KeyValidator.checkIdentity("""{"identity": ${ares.identityJson}}"""))
        assertNull(KeyValidator.checkBep44(ares.bep44Json))
        assertNull(KeyValidator.checkIdentity(" "))
        val identity = JSONObject(ares.identityJson)
        val bep44 = JSONObject(ares.bep44Json)
        assertEquals("идентичността не е JSON обект", KeyValidator.checkIdentity("["))
        assertEquals("липсват private_key/public_key", KeyValidator.checkIdentity("""{"alias": "x"}"""))
        // Each altered copy breaks exactly one property and expects its own message.
        assertEquals("private_key не е base64", KeyValidator.checkIdentity(JSONObject(identity.toString()).put("private_key", "@@").toString()))
        assertEquals("невалидна дължина на ключ", KeyValidator.checkIdentity(JSONObject(identity.toString()).put("public_key", "AAAA").toString()))
        assertEquals("ключовете не си съответстват",
            KeyValidator.checkIdentity(JSONObject(identity.toString()).put("public_key", boris.identityPublic).toString()))
        assertEquals("pub не е hex", KeyValidator.checkBep44(JSONObject(bep44.toString()).put("pub", "zz").toString()))
        assertEquals("priv не е hex", KeyValidator.checkBep44(JSONObject(bep44.toString()).put("priv", "abc").toString()))
        // A two-digit hex pub passes the hex check but fails the length check.
        assertEquals("невалидна дължина на ключ", KeyValidator.checkBep44(JSONObject(bep44.toString()).put("pub", "ab").toString()))
        assertEquals("BEP44 ключовете не си съответстват",
            KeyValidator.checkBep44(JSONObject(bep44.toString()).put("pub", boris.bep44Public).toString()))
    }

    @Test
    fun summaryShowsAliasShortKeyAndImpersonation() {
        val summary = ConfigSummary.of(ares.config("localhost:1"))
        assertEquals("Арес", summary.alias)
        assertTrue(summary.hasIdentity)
        assertEquals(ares.bep44Public.take(8).uppercase(), summary.bep44Short)
        // impersonates is true only when the own BEP44 key is among the given keys.
        assertTrue(summary.impersonates(listOf(boris.bep44Public, ares.bep44Public)))
        assertFalse(summary.impersonates(listOf(boris.bep44Public)))
        // A blank alias counts as none and a public_key of x gives no identity, so the summary is
        // all empty and impersonates nothing.
        val empty = ConfigSummary.of(MonitorConfig(identityJson = """{"alias": "  ", "public_key": "x"}"""))
        assertEquals(ConfigSummary(null, false, null), empty)
        assertFalse(empty.impersonates(listOf(ares.bep44Public)))
    }
}
