/*
 * Drives the main activity's Compose screens under Robolectric. Each test stores a config,
 * launches the activity and taps controls by their visible text, then checks what was saved,
 * queued or started. MonitorService.recent and the Outbox live outside the activity and outlast a
 * test, so the first is reset before each test and the second is drained after it. Service starts
 * are read from the shadow application once launch has cleared those the launch itself made. One
 * test runs against a local DHT node started for it.
 */
package org.dorlabex.corridor

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.dorlabex.corridor.config.ConfigStore
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.monitor.MmLog
import org.dorlabex.corridor.monitor.MonitorMessage
import org.dorlabex.corridor.monitor.MonitorService
import org.dorlabex.corridor.monitor.Outbox
import org.dorlabex.corridor.monitor.RosterSync
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ares = Member("Арес")
    private val boris = Member("Борис")
    /**
     * Stays null until launch, so close() only ends an activity that exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun reset() {
        // recent is static and feeds the home screen's rows, so clearing it keeps one test's
        // messages out of the next.
        MonitorService.recent = emptyList()
    }

    @After
    fun close() {
        scenario?.close()
        // Completing the head until first() returns null empties the shared queue, so later tests
        // start with nothing pending.
        while (true) Outbox.complete((Outbox.first() ?: break).id)
    }

    private fun launch(config: MonitorConfig = MonitorConfig()) {
        // The config is stored first so it is in place when the activity starts.
        ConfigStore(app).save(config)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Launch itself starts the monitor, as MainActivityTest shows; clearing here leaves
        // startedMonitor to see only starts caused by the test's taps.
        shadowOf(app).clearStartedServices()
    }

    /**
     * Requiring a set-text action picks the editable field whose label matches, not other text
     * with the same words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /**
     * Returns a boolean instead of asserting, so waitUntil can poll it.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Takes the next recorded start, or null when none happened.
     */
    private fun startedMonitor() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun settingsImportBundleAndSaveANormalizedConfig() {
        launch(MonitorConfig(routers = listOf("localhost:7000")))
        tap("Настройки")
        // The bundle nests identity and bep44 objects, repeats the stored router, adds a second
        // one and uses an uppercased watched key; save must store the key lowercased and list the
        // stored router first.
        val bundle = JSONObject()
            .put("identity", JSONObject(ares.identityJson))
            .put("bep44", JSONObject(ares.bep44Json))
            .put("routers", JSONArray().put("localhost:7000").put("dht.example:7001"))
            .put("watched_pubs", JSONArray().put(boris.bep44Public.uppercase()))
        field("Пакет за внасяне (JSON)").performTextInput(bundle.toString())
        tap("Внеси пакета")
        rule.onNodeWithText("пакетът е внесен").assertExists()
        rule.onNodeWithText("Псевдоним: Арес · идентичност: да").assertExists()
        // The summary shows the first 8 hex digits of the BEP44 public key, uppercased.
        rule.onNodeWithText("BEP44: ${ares.bep44Public.take(8).uppercase()}").assertExists()
        rule.onNodeWithText("Внимание", substring = true).assertDoesNotExist()
        field("Интервал на проверка (с)").performTextClearance()
        // 12 is saved as 10, because the interval is rounded to a multiple of 5.
        field("Интервал на проверка (с)").performTextInput("12")
        tap("Запази")

        val saved = ConfigStore(app).load()
        assertEquals(listOf(boris.bep44Public), saved.watchedPubs)
        assertEquals(listOf("localhost:7000", "dht.example:7001"), saved.routers)
        assertEquals("Арес", JSONObject(saved.identityJson).getString("alias"))
        assertEquals(ares.bep44Public, JSONObject(saved.bep44Json).getString("pub"))
        assertEquals(10, saved.pollSeconds)
        // Saving also starts the monitor and returns to the home screen.
        assertEquals(MonitorService::class.java.name, startedMonitor())
        rule.onNodeWithText("Изпрати").assertExists()
    }

    @Test
    fun settingsRefuseABadKeyWarnOfTheOwnKeyAndCancelKeepsTheConfig() {
        // Ares watches no one here; typing its own BEP44 key into the watched field raises the
        // warning.
        val config = ares.config("localhost:7000")
        launch(config)
        tap("Настройки")
        field("Следени BEP44 ключове (hex)").performTextInput(ares.bep44Public)
        rule.onNodeWithText("Внимание: собственият BEP44 ключ е сред следените").assertExists()
        field("Идентичност (JSON)").performTextClearance()
        field("Идентичност (JSON)").performTextInput("{ не е json")
        rule.onNodeWithText("идентичността не е JSON обект").assertExists()
        // Any key error blocks saving, so the stored config must equal the one the test launched
        // with.
        tap("Запази")
        rule.onNodeWithText("не е запазено: поправи ключовете").assertExists()
        assertEquals(config, ConfigStore(app).load())
        tap("Отказ")
        rule.onNodeWithText("Изпрати").assertExists()
        assertEquals(config, ConfigStore(app).load())
        // Neither the refused save nor cancel starts the monitor.
        assertNull(startedMonitor())
    }

    /**
     * Ares publishes its roster directly before launch, so Boris, who watches Ares, has something
     * to pull; use closes the DHT node when the test ends.
     */
    @Test
    fun homeSharesRostersAndQueuesAddressedMessages(): Unit = LocalDht().use { dht ->
        runBlocking { RosterSync.publish(ares.config(dht.router), app) }
        launch(boris.config(dht.router, ares))
        tap("Публикувай списъка")
        // waitUntil polls for up to 10 s, since each result text appears only after its DHT call
        // has finished.
        rule.waitUntil(10_000) { shows("Списъкът е публикуван: приети страници 1") }
        tap("Изтегли списъка")
        rule.waitUntil(10_000) { shows("Списъкът е изтеглен: прочетени записи 2") }

        // Picking Ares from the recipient menu sends unprefixed text to Ares's identity key.
        tap("До: всички")
        tap("Арес")
        field("Съобщение (@име текст)").performTextInput("избран получател")
        tap("Изпрати")
        // A lowercase @name still resolves to Ares, and the prefix is stripped from the queued
        // text.
        field("Съобщение (@име текст)").performTextInput("@арес по име")
        tap("Изпрати")
        // Items leave the queue in enqueue order; completing the first exposes the second.
        val first = Outbox.first()!!
        assertEquals("избран получател" to ares.identityPublic, first.text to first.recipientKey)
        Outbox.complete(first.id)
        assertEquals("по име" to ares.identityPublic, Outbox.first()!!.let { it.text to it.recipientKey })
        // Advancing the compose clock lets the screen refresh, after which two rows show the
        // pending label.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onAllNodesWithText("изпраща се…").assertCountEquals(2)
    }

    @Test
    fun homeShowsAddressingErrorsAndRetriesAFailedSend() {
        // The default config has no contacts, so any @name is unknown.
        launch()
        tap("Изпрати")
        rule.onNodeWithText("празно съобщение").assertExists()
        field("Съобщение (@име текст)").performTextInput("@Зоя ало")
        tap("Изпрати")
        rule.onNodeWithText("непознат адресат @Зоя").assertExists()
        // A refused message is never queued.
        assertNull(Outbox.first())

        // Builds a failed send by hand: the item is failed in the Outbox and a failed message
        // carrying its outboxId is put in recent, which gives that row its retry button.
        val item = Outbox.enqueue("не стигна", "Борис", null)
        Outbox.fail(item.id)
        MonitorService.recent = listOf(MonitorMessage("outbox-${item.id}", 0, "не стигна", "Борис", failed = true, outboxId = item.id))
        rule.mainClock.advanceTimeBy(1_000)
        tap("Опитай пак")
        // Retry puts the item back at the head of the queue and starts the monitor.
        assertEquals(item.id, Outbox.first()?.id)
        assertEquals(MonitorService::class.java.name, startedMonitor())
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("изпраща се…").assertExists()
    }

    @Test
    fun infoShowsTheMonitorAndReachesIt() {
        launch()
        // Robolectric only records the activity's start request, so the service is created and
        // started here directly.
        val service = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)
        try {
            // Waits, idling the main looper, until at least one cycle has run, so Info has a
            // last-cycle time to show.
            await { MonitorService.lastCycleAt > 0 }
            tap("Инфо")
            rule.mainClock.advanceTimeBy(1_000)
            rule.onNodeWithText("Мониторът работи").assertExists()
            rule.onNodeWithText("Последен цикъл: —").assertDoesNotExist()
            rule.onNodeWithText("Няма следени ключове", substring = true).assertExists()
            tap("Стоп")
            // Stop arrives as a service start request carrying ACTION_STOP.
            assertEquals(MonitorService.ACTION_STOP, shadowOf(app).nextStartedService.action)
            tap("Старт")
            assertEquals(MonitorService::class.java.name, startedMonitor())
            tap("Назад")
            rule.onNodeWithText("Изпрати").assertExists()
        } finally {
            // Destroyed in finally so a failed assertion does not leave the service running into
            // later tests.
            service.destroy()
        }
    }

    @Test
    fun logsShowClearAndGoBack() {
        // Written before launch, so the screen must show lines that already exist.
        MmLog.add("ред за проверка")
        launch()
        tap("Логове")
        rule.onNodeWithText("ред за проверка", substring = true).assertExists()
        tap("Изчисти")
        rule.onNodeWithText("ред за проверка", substring = true).assertDoesNotExist()
        // Clearing empties the log itself, not only the screen.
        assertEquals(emptyList<String>(), MmLog.snapshot())
        tap("Назад")
        rule.onNodeWithText("Изпрати").assertExists()
    }
}
