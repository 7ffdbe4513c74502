/*
 * Unit-tests the pure monitor rules: choosing a message's recipient, backoff delays for polling
 * and for the outbox, outbox ordering and retry, and the per-author, per-slot sequence check. The
 * outbox test completes every item it queues, so the shared queue ends empty.
 */
package org.dorlabex.corridor.monitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MonitorRulesTest {
    private val contacts = listOf("Арес" to "K1", "Борис" to "K2", "борис" to "K3", "Вера" to "K4", "Вера" to "K4")

    @Test
    fun addressingPicksTheRecipientOrSaysWhy() {
        // Names match regardless of case, and surrounding and extra spaces are dropped from the
        // text.
        assertEquals(Addressed("здрасти", "K1"), Addressing.parse("  @арес   здрасти ", contacts))
        assertEquals(Addressed("на всички", null), Addressing.parse("@ALL на всички", contacts))
        // With no @name, the third argument becomes the recipient.
        assertEquals(Addressed("текст", "K4"), Addressing.parse("текст", contacts, "K4"))
        assertEquals(Addressed("текст", "K4"), Addressing.parse("@Вера текст", contacts))
        assertEquals("празно съобщение", Addressing.parse("   ", contacts).error)
        assertEquals("след @име трябва текст", Addressing.parse("@Арес", contacts).error)
        assertEquals("непознат адресат @Зоя", Addressing.parse("@Зоя ало", contacts).error)
        assertTrue(Addressing.parse("@Борис ало", contacts).error!!.startsWith("има повече от един"))
    }

    @Test
    fun pollAndOutboxBackoffAreCapped() {
        // Doubles from 30 s: step 3 gives 30 000 × 8 = 240 000 ms, and step 20 is capped at 300
        // 000 ms.
        assertEquals(30_000L, MonitorPolicy.nextDelay(0))
        assertEquals(240_000L, MonitorPolicy.nextDelay(3))
        assertEquals(300_000L, MonitorPolicy.nextDelay(20))
        assertEquals(1_000L, MonitorPolicy.nextDelay(0, 0))
        // Outbox delays double from 15 s and stay at 120 s from step 3 on.
        assertEquals(listOf(15_000L, 30_000L, 60_000L, 120_000L, 120_000L, 120_000L),
            listOf(0, 1, 2, 3, 4, 9).map { Outbox.nextDelay(it) })
    }

    @Test
    fun outboxKeepsOrderAndRetriesOnlyFailedItems() {
        val first = Outbox.enqueue("едно", "А", null)
        val second = Outbox.enqueue("две", "А", "K1")
        assertEquals(first.id, Outbox.first()?.id)
        // Attempts are raised so the test can show that retry resets them to 0.
        first.attempts = 3
        Outbox.fail(first.id)
        assertEquals(second.id, Outbox.first()?.id)
        // Only a failed item can be retried; a queued one gives null.
        assertNull(Outbox.retry(second.id))
        val again = Outbox.retry(first.id)!!
        assertEquals(0, again.attempts)
        Outbox.complete(second.id)
        assertEquals(first.id, Outbox.first()?.id)
        Outbox.complete(first.id)
        assertNull(Outbox.first())
    }

    @Test
    fun messageStoreCountsEachNewerSeqOncePerAuthorAndSlot() {
        val store = MessageStore()
        val message = MonitorMessage("a", 2, "x")
        assertTrue(store.isNew(message))
        assertFalse(store.isNew(message))
        // For the same author and slot only a higher seq counts as new; another slot or author
        // keeps its own seq.
        assertFalse(store.isNew(message.copy(seq = 1)))
        assertTrue(store.isNew(message.copy(slot = "dm00")))
        assertTrue(store.isNew(message.copy(authorPub = "b")))
        assertTrue(store.isNew(message.copy(seq = 3)))
    }
}
