package org.dorlabex.corridor.monitor

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.dorlabex.corridor.LocalDht
import org.dorlabex.corridor.Member
import org.dorlabex.corridor.await
import org.dorlabex.corridor.config.ConfigStore
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.wire.DmSlot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance starts its own DHT node, closed in stop() after the service.
     */
    private val dht = LocalDht()
    private val ares = Member("Арес")
    private val boris = Member("Борис")
    private var service: ServiceController<MonitorService>? = null

    @Before
    fun reset() {
        MonitorService.recent = emptyList()
        // Tests default to a visible app; those checking alerts hide it themselves.
        MonitorService.setAppVisible(true)
    }

    @After
    fun stop() {
        service?.destroy()
        dht.close()
    }

    /** Runs MonitorService as Boris with [config], the way MainActivity starts it. */
    private fun startAs(config: MonitorConfig) {
        ConfigStore(app).save(config)
        // No flags, start id 1.
        service = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)
    }

    private fun shown(text: String) = MonitorService.recent.firstOrNull { it.text == text }

    @Test
    fun publicMessageOfAnotherMemberShowsAfterAPoll() {
        val sent = runBlocking { Messenger.send(ares.config(dht.router), "Добро утро, сенат") }
        // The summary is the failure message, so a failed send says why.
        assertTrue(sent.summary, sent.ok)
        startAs(boris.config(dht.router, ares))
        await { shown("Добро утро, сенат") != null }
        val message = shown("Добро утро, сенат")!!
        assertEquals("Арес", message.alias)
        assertEquals(ares.bep44Public, message.authorPub)
        assertFalse(message.own)
    }

    @Test
    fun directMessageOpensOnlyForItsRecipient() {
        runBlocking {
            Messenger.send(ares.config(dht.router), "публично")
            assertTrue(Messenger.sendDirect(ares.config(dht.router), "само за Борис", boris.identityPublic).ok)
        }
        startAs(boris.config(dht.router, ares))
        await { shown("само за Борис") != null }
        // A direct message lands in the slot derived from the recipient's identity key.
        assertEquals(DmSlot.saltFor(boris.identityPublic), shown("само за Борис")!!.slot)

        val other = Member("Вера")
        // Vera polling Ares sees only the public message; the one for Boris does not open with her
        // key.
        val seen = DhtMessageSource(listOf(ares.bep44Public), listOf(dht.router), "Вера", null,
            Keys.identity(other.identityJson)).use { runBlocking { it.poll() } }
        assertEquals(listOf("публично"), seen.map { it.text })
        // Vera never posted publicly; her direct message still reaches Boris.
        runBlocking { Messenger.sendDirect(other.config(dht.router), "без публично", boris.identityPublic) }
        val direct = DhtMessageSource(listOf(other.bep44Public), listOf(dht.router), "Борис", null,
            Keys.identity(boris.identityJson)).use { runBlocking { it.poll() } }
        assertEquals(listOf("без публично"), direct.map { it.text })
    }

    @Test
    fun outboxDeliversPublicAndDirectMessages() {
        // Hidden, so the check on unread state below is meaningful.
        MonitorService.setAppVisible(false)
        startAs(boris.config(dht.router))
        MonitorService.enqueueSend(app, "до всички", null, "Борис")
        MonitorService.enqueueSend(app, "лично за Арес", ares.identityPublic, "Борис")
        // enqueueSend lists both as own and pending at once, before any send.
        assertTrue(MonitorService.recent.all { it.pending && it.own })
        // Done when the outbox is empty and both items show delivered.
        await { Outbox.first() == null && MonitorService.recent.count { it.delivered && !it.pending } == 2 }
        // The next poll reads the own public message back: it is known already, so it is not unread.
        await { shown("до всички")?.delivered == false }
        assertFalse(shown("до всички")!!.unread)
        assertTrue(UnreadStore.load(app).isEmpty())

        // Ares reading Boris's key receives both the public and the direct message.
        val read = DhtMessageSource(listOf(boris.bep44Public), listOf(dht.router), "Арес", null,
            Keys.identity(ares.identityJson)).use { runBlocking { it.poll() } }
        assertEquals(setOf("до всички", "лично за Арес"), read.map { it.text }.toSet())
    }

    @Test
    fun sendFailsWithoutIdentityOrRoutersAndRetryRequeues() = runBlocking {
        val noIdentity = boris.config(dht.router).copy(identityJson = "")
        // attempt answers with a reason before sending when identity or routers are missing.
        assertEquals("липсва идентичност", Messenger.attempt(noIdentity, "текст", null).summary)
        val noRouters = boris.config(dht.router).copy(routers = emptyList())
        assertEquals("няма рутери", Messenger.attempt(noRouters, "текст", null).summary)

        MonitorService.enqueueSend(app, "пак", null, "Борис")
        val item = Outbox.first()!!
        Outbox.fail(item.id)
        // first() skips failed items; retry makes this one visible again.
        assertNull(Outbox.first())
        MonitorService.retry(app, item.id)
        assertEquals("пак", Outbox.first()?.text)
        // Leaves the outbox empty for later tests.
        Outbox.complete(item.id)
    }

    @Test
    fun freshMessageWhileHiddenIsUnreadAndAlertsUntilRead() {
        runBlocking { Messenger.send(ares.config(dht.router), "буди се") }
        MonitorService.setAppVisible(false)
        startAs(boris.config(dht.router, ares))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A hidden app gets an alert for a fresh message.
        await { notifications.getNotification(MessageAlerts.NOTIFICATION_ID) != null }
        await { shown("буди се")?.unread == true }
        // The unread mark is stored, one entry.
        assertEquals(1, UnreadStore.load(app).size)

        // Marking read clears the flag in recent and in the store; clear removes the alert.
        MonitorService.markAllRead(app)
        MessageAlerts.clear(app)
        assertFalse(shown("буди се")!!.unread)
        assertTrue(UnreadStore.load(app).isEmpty())
        assertNull(notifications.getNotification(MessageAlerts.NOTIFICATION_ID))
    }

    @Test
    fun notificationStopActionEndsTheService() {
        // An empty config still raises the foreground notification.
        startAs(MonitorConfig())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(MonitorService.NOTIFICATION_ID)
        assertNotNull(notification)
        // The first action holds the stop intent; delivering it as start id 2 must make the
        // service stop itself.
        val stop: Intent = shadowOf(notification.actions[0].actionIntent).savedIntent
        service!!.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}
