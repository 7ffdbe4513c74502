/*
 * Runs roster publish and pull against a local DHT node. A pulled roster gives a contact that a
 * direct message reaches, a nine-member roster spans two pages, forged or altered pages are
 * dropped, and a service that is only created pulls rosters by itself. Each test gets its own
 * node, closed after it.
 */
package org.dorlabex.corridor.monitor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.dorlabex.corridor.Contact
import org.dorlabex.corridor.LocalDht
import org.dorlabex.corridor.Member
import org.dorlabex.corridor.await
import org.dorlabex.corridor.config.ConfigStore
import org.dorlabex.corridor.wire.Bep44
import org.dorlabex.corridor.wire.DhtClient
import org.dorlabex.corridor.wire.DhtRouter
import org.dorlabex.corridor.wire.RosterEntry
import org.dorlabex.corridor.wire.RosterPages
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RosterSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Starts at construction; JUnit builds a new instance for each test, so no node is shared.
     */
    private val dht = LocalDht()
    private val ares = Member("Арес")
    private val boris = Member("Борис")

    @After
    fun stop() = dht.close()

    @Test
    fun pulledRosterGivesAContactThatADirectMessageReaches() = runBlocking {
        // publish returns pages accepted and pull returns entries read: one each for a lone
        // member.
        assertEquals(1, RosterSync.publish(ares.config(dht.router), app))
        assertEquals(1, RosterSync.pull(boris.config(dht.router, ares), app))
        val contact = RosterSync.contacts(app).single()
        assertEquals(Contact("Арес", ares.identityPublic), contact)

        // A public post goes out too, and the poll must still find the direct one.
        Messenger.send(boris.config(dht.router), "публично")
        assertTrue(Messenger.sendDirect(boris.config(dht.router), "за теб", contact.key).ok)
        // Ares polls Boris's BEP44 key with Ares's identity keys and must find the direct text
        // credited to Boris.
        val read = DhtMessageSource(listOf(boris.bep44Public), listOf(dht.router), "Арес", null,
            Keys.identity(ares.identityJson)).use { it.poll() }
        assertTrue(read.any { it.text == "за теб" && it.alias == "Борис" })
    }

    @Test
    fun rosterOfTwoPagesRoundTripsWhole() = runBlocking {
        val members = (1..8).map { Member("Сенатор $it") }
        members.forEach { RosterSync.publish(it.config(dht.router), app) }
        // Ares learns all 8 members, then its own roster of 9 spans 2 pages, and Boris reads all 9
        // entries back.
        assertEquals(8, RosterSync.pull(ares.config(dht.router, *members.toTypedArray()), app))
        assertEquals(2, RosterSync.publish(ares.config(dht.router), app))
        assertEquals(9, RosterSync.pull(boris.config(dht.router, ares), app))
        assertEquals((members + ares).map { it.identityPublic }.toSet(), RosterSync.contacts(app).map { it.key }.toSet())
    }

    @Test
    fun forgedOrTamperedPagesAreNotKept() = runBlocking {
        val vera = Member("Вера")
        val veraIdentity = Keys.identity(vera.identityJson)!!
        val aresIdentity = Keys.identity(ares.identityJson)!!
        val entry = listOf(RosterEntry(vera.identityPublic, "Вера", vera.bep44Public))
        // Forged: Vera's entry signed with Ares's identity key. Tampered: signed by Vera, then the
        // alias inside the first entry is changed.
        val forged = RosterPages.buildPages(entry, vera.identityPublic, aresIdentity.privateKey).single()
        val tampered = JSONObject(RosterPages.buildPages(entry, vera.identityPublic, veraIdentity.privateKey).single())
        tampered.getJSONArray("c").getJSONArray(0).put(1, "Арес")
        // Each page goes under Vera's key with a valid BEP44 signature and a rising seq, so only
        // the roster's own signature can reject it.
        for ((page, seq) in listOf(forged to 1L, tampered.toString() to 2L)) {
            put(vera, page, seq)
            assertEquals(0, RosterSync.pull(boris.config(dht.router, vera), app))
        }
        assertEquals(emptyList<Contact>(), RosterSync.contacts(app))
    }

    @Test
    fun pongWorkerPullsTheRosterInTurn() {
        runBlocking { RosterSync.publish(ares.config(dht.router), app) }
        ConfigStore(app).save(boris.config(dht.router, ares))
        // Only create() is called; the pull must come from the service's own worker, without
        // startCommand.
        val service = Robolectric.buildService(MonitorService::class.java).create()
        try {
            // Polls for up to 30 s while idling the main looper.
            await(seconds = 30) { RosterSync.contacts(app).isNotEmpty() }
            assertEquals("Арес", RosterSync.contacts(app).single().alias)
        } finally {
            service.destroy()
        }
    }

    /** Puts a roster page under [member]'s BEP44 key, signed for the DHT as any member would. */
    private fun put(member: Member, page: String, seq: Long) {
        // Signs with the member's BEP44 key under the salt roster; with one router, exactly one
        // node must accept.
        val keys = Keys.bep44(member.bep44Json)!!
        val value = page.toByteArray()
        DhtClient(listOfNotNull(DhtRouter.parse(dht.router))).use {
            assertEquals(1, it.putMutable(keys.publicKey, "roster", seq, value, Bep44.sign(keys.privateKey, seq, value, "roster")))
        }
    }
}
