/*
 * Tests PONG records: building and parsing them, their age limit, the stored cache of verified
 * nodes, and when a publish or a pull goes ahead. Only the last test starts a local DHT node; the
 * other nodes are plain values.
 */
package org.dorlabex.corridor.monitor

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.dorlabex.corridor.LocalDht
import org.dorlabex.corridor.Member
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.wire.NodeRef
import org.dorlabex.corridor.wire.Pong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PONG rules; the nodes listed here are only stored and compared, never contacted. */
@RunWith(RobolectricTestRunner::class)
class PongTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Node i gets a 20-byte id filled with i and a distinct 11.0.x.y address; for example, i = 260
     * gives 11.0.1.11.
     */
    private fun node(i: Int, host: String = "11.0.${i / 250}.${i % 250 + 1}") = NodeRef(ByteArray(20) { i.toByte() }, host, 6881)

    @Test
    fun pongBuildsParsesAndAges() {
        val nodes = (0 until 3).map { node(it) } + node(9, "10.0.0.1")
        val parsed = Pong.parse(Pong.build(nodes, now = 5_000))!!
        assertEquals(5_000L, parsed.timestamp)
        assertEquals(nodes.take(3).map { it.host }, parsed.nodes.map { it.host })
        // The age check is inclusive: exactly MAX_AGE_SECONDS after the timestamp is still fresh,
        // one second more is not.
        assertTrue(Pong.isFresh(parsed, now = 5_000 + Pong.MAX_AGE_SECONDS))
        assertFalse(Pong.isFresh(parsed, now = 5_001 + Pong.MAX_AGE_SECONDS))
        // Even with a limit of 60 nodes, the encoded value stays within VALUE_LIMIT.
        assertTrue(Pong.build((0 until 60).map { node(it) }, limit = 60).size <= Pong.VALUE_LIMIT)
        // A pong whose only node is loopback parses as null, as does a bencoded value without the
        // expected fields.
        assertNull(Pong.parse(Pong.build(listOf(node(1, "127.0.0.1")))))
        assertNull(Pong.parse("d1:vi2ee".toByteArray()))
    }

    @Test
    fun cacheMergesNewestFirstBoundsAndPrunesStaleLines() {
        val prefs = app.getSharedPreferences("dorlabex_pong", Context.MODE_PRIVATE)
        val stale = System.currentTimeMillis() / 1000 - 90_000
        // Seeds one line in the stored form (hex id, host, port, seconds) dated 90 000 s ago,
        // which the next merge prunes.
        prefs.edit().putString("nodes", "${Keys.toHex(ByteArray(20))} 12.0.0.1 6881 $stale").commit()
        PongCache.mergeVerified(app, listOf(node(1), node(2, "192.168.1.1")))
        PongCache.mergeVerified(app, listOf(node(3), NodeRef(ByteArray(20) { 7 }, node(1).host, 6881)))
        assertEquals(listOf(node(3).host, node(1).host), PongCache.load(app).map { it.host })
        assertEquals(7.toByte(), PongCache.load(app)[1].id[0])
        PongCache.mergeVerified(app, (0 until 450).map { node(it) })
        // The cache is bounded at 400 nodes.
        assertEquals(400, PongCache.load(app).size)
    }

    @Test
    fun publishWaitsForEnoughNodesAndItsInterval() = runBlocking {
        val config = Member("Арес").config("localhost:1")
        PongCache.mergeVerified(app, (0 until 7).map { node(it) })
        // Seven cached nodes are not enough to publish.
        assertFalse(PongSync.publish(config, app))
        PongCache.mergeVerified(app, listOf(node(7)))
        PongCache.markPublished(app, System.currentTimeMillis())
        // An eighth node is added, but a publish marked just now blocks the next one; an empty
        // config does not publish either.
        assertFalse(PongSync.publish(config, app))
        assertFalse(PongSync.publish(MonitorConfig(), app))
    }

    @Test
    fun pullWithoutPongItemsAcceptsNothing() = LocalDht().use { dht ->
        val ares = Member("Арес")
        // Boris has published nothing, so nothing is accepted; an empty config also gives 0.
        assertEquals(0, runBlocking { PongSync.pull(ares.config(dht.router, Member("Борис")), app) })
        assertEquals(0, runBlocking { PongSync.pull(MonitorConfig(), app) })
        // watchedPubs keeps a watched key even when it is the member's own.
        assertEquals(listOf(ares.bep44Public), PongSync.watchedPubs(ares.config(dht.router, ares)))
    }
}
