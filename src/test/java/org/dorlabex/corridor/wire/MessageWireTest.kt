/*
 * Tests the message wire formats: signed public payloads and their canonical JSON, the
 * display-name fallback, the direct-message box, BEP44 signing and bencode. Each test builds a
 * value from real test key pairs and then alters one part to show that the change is rejected.
 */
package org.dorlabex.corridor.wire

import java.util.Base64
import org.dorlabex.corridor.Member
import org.dorlabex.corridor.monitor.Keys
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageWireTest {
    private val ares = Member("Арес")
    private val boris = Member("Борис")
    private val aresKeys = Keys.identity(ares.identityJson)!!
    private val borisKeys = Keys.identity(boris.identityJson)!!

    /**
     * Builds a signed public payload from Ares and parses it back; parse must succeed.
     */
    private fun public(text: String) = ScsCodec.parse(
        ScsCodec.buildPayload(text, "Арес", aresKeys.publicKey, aresKeys.privateKey),
    )!!

    @Test
    fun signatureCoversTheCanonicalFormAndCatchesTampering() {
        val payload = public("здравей")
        assertTrue(ScsCodec.verify(payload))
        // Field order and spacing don't matter: the canonical form sorts keys at every level.
        val reordered = JSONObject()
        payload.keys().asSequence().toList().reversed().forEach { reordered.put(it, payload.get(it)) }
        assertTrue(ScsCodec.verify(reordered))
        // Keys are sorted at every level and spaces are dropped, while quotes, newlines and null
        // stay as JSON escapes.
        assertEquals(
            """{"a":[1,{"b":"\"x\"\n","c":null}],"z":"ж"}""",
            String(ScsCodec.canonicalize(JSONObject("""{ "z": "ж", "a": [1, {"c": null, "b": "\"x\"\n"}] }"""))),
        )
        // Changed text, another public key, a non-Base64 sig or no sig all fail verification.
        assertFalse(ScsCodec.verify(JSONObject(payload.toString()).put("message", "сбогом")))
        assertFalse(ScsCodec.verify(JSONObject(payload.toString()).put("public_key", borisKeys.publicKey)))
        assertFalse(ScsCodec.verify(JSONObject(payload.toString()).put("sig", "не е base64")))
        assertFalse(ScsCodec.verify(JSONObject(payload.toString()).apply { remove("sig") }))
    }

    @Test
    fun displayNameFallsBackToTheKeysNodeName() {
        val named = public("x")
        // The sender's alias is shown when it differs from the reader's own alias.
        assertEquals("Арес", ScsCodec.displayName(named, "Борис"))
        // Another key using the own alias, or no alias at all, shows the key's place name.
        assertEquals(NodeName.forKey(aresKeys.publicKey), ScsCodec.displayName(named, "арес"))
        assertEquals(NodeName.forKey(aresKeys.publicKey), ScsCodec.displayName(named.put("alias", " "), null))
        // timestamp keeps order: 999 maps below 1 000.
        assertTrue(ScsCodec.timestamp(999) < ScsCodec.timestamp(1_000))
    }

    @Test
    fun directBoxOpensOnlyWithTheRecipientKeyAndTheRealSender() {
        // A direct payload from Ares to Boris is still signed and is marked TYPE_DIRECT.
        val payload = ScsCodec.parse(
            ScsCodec.buildDirectPayload("тайна", "Арес", aresKeys.publicKey, aresKeys.privateKey, borisKeys.publicKey),
        )!!
        assertTrue(ScsCodec.verify(payload))
        assertEquals(ScsCodec.TYPE_DIRECT, payload.getString("type"))
        val box = Base64.getDecoder().decode(payload.getString("box"))
        val sender = Base64.getDecoder().decode(aresKeys.publicKey)
        val borisPublic = Base64.getDecoder().decode(borisKeys.publicKey)
        // Opening takes the box, the sender's public key and the recipient's key pair.
        assertArrayEquals("тайна".toByteArray(), DirectBox.open(box, sender, borisPublic, borisKeys.privateKey))
        val vera = Keys.identity(Member("Вера").identityJson)!!
        // A different recipient, a wrong sender key or a box cut to 40 bytes all give null,
        // without throwing.
        assertNull(DirectBox.open(box, sender, Base64.getDecoder().decode(vera.publicKey), vera.privateKey))
        assertNull(DirectBox.open(box, borisPublic, borisPublic, borisKeys.privateKey))
        assertNull(DirectBox.open(box.copyOf(40), sender, borisPublic, borisKeys.privateKey))
        // A malformed recipient key is refused at build time with this message.
        val error = assertThrows(IllegalArgumentException::class.java) {
            ScsCodec.buildDirectPayload("x", "Арес", aresKeys.publicKey, aresKeys.privateKey, "AAAA")
        }
        assertEquals("невалиден ключ на получателя", error.message)
    }

    @Test
    fun bep44SignsSaltSeqAndValueAndBencodeRoundTrips() {
        val keys = Keys.bep44(ares.bep44Json)!!
        val value = "v".toByteArray()
        // The signed bytes are the bencoded salt, seq and v pairs in that order, without the outer
        // dictionary markers.
        assertEquals("4:salt4:pong3:seqi7e1:v1:v", String(Bep44.signedBytes(7, value, "pong")))
        val sig = Bep44.sign(keys.privateKey, 7, value, "pong")
        assertTrue(Bep44.verify(keys.publicKey, sig, 7, value, "pong"))
        // Changing the seq, the salt or the public key each breaks the signature.
        assertFalse(Bep44.verify(keys.publicKey, sig, 8, value, "pong"))
        assertFalse(Bep44.verify(keys.publicKey, sig, 7, value, "roster"))
        assertFalse(Bep44.verify(Keys.bep44(boris.bep44Json)!!.publicKey, sig, 7, value, "pong"))
        // With an empty salt the target is the SHA-1 of the public key alone.
        assertArrayEquals(Bep44.target(keys.publicKey, ""), java.security.MessageDigest.getInstance("SHA-1").digest(keys.publicKey))

        val encoded = Bencode.encode(mapOf("z" to 1, "a" to listOf("spam", -3L), "m" to mapOf<String, Any>()))
        // Keys are sorted on encode, and a negative integer and an empty dictionary encode as
        // shown.
        assertEquals("d1:al4:spami-3ee1:mde1:zi1ee", String(encoded))
        @Suppress("UNCHECKED_CAST")
        val decoded = Bencode.decode(encoded) as Map<String, Any?>
        assertEquals(listOf("a", "m", "z"), decoded.keys.toList())
        // Decoded integers come back as Long.
        assertEquals(-3L, (decoded["a"] as List<*>)[1])
        // A truncated string and a length longer than the input both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Bencode.decode("l4:spa".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { Bencode.decode("9:abc".toByteArray()) }
    }
}
