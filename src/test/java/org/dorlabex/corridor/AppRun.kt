/*
 * Runs the app under Robolectric as a launcher rather than as a check. It stores a config for a
 * member pointing at a LocalDht router and launches MainActivity. It then starts the next service
 * intent the app issued as a MonitorService and keeps both real time and the UI clock moving for
 * the given seconds. The config is saved before launch so the activity finds it on start.
 */
package org.dorlabex.corridor

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.dorlabex.corridor.config.ConfigStore
import org.dorlabex.corridor.monitor.MmLog
import org.dorlabex.corridor.monitor.MonitorService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (start.sh), not a test: runs the app under Robolectric against the local DHT node
 * for run.seconds, optionally sends run.message from Home, then prints the screen and the log.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        // run.seconds must be a whole number and defaults to 15 when unset.
        val seconds = System.getProperty("run.seconds", "15").toLong()
        val message = System.getProperty("run.message", "")
        val app = ApplicationProvider.getApplicationContext<Application>()
        LocalDht().use { dht ->
            ConfigStore(app).save(Member("Гост").config(dht.router))
            ActivityScenario.launch(MainActivity::class.java).use {
                // Builds the service from the next intent started in the app; if no service was
                // started, nextStartedService is null.
                val service = Robolectric.buildService(MonitorService::class.java, shadowOf(app).nextStartedService)
                    .create().startCommand(0, 1)
                if (message.isNotBlank()) {
                    // Expects exactly one editable field, which on Home is the draft.
                    rule.onNode(hasSetTextAction()).performTextInput(message)
                    rule.onNodeWithText("Изпрати").performClick()
                }
                // Each pass sleeps 100 ms of real time, runs queued main-looper work and advances
                // the Compose clock by 100 ms, so 15 seconds give about 150 passes.
                val end = System.currentTimeMillis() + seconds * 1000
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idle()
                    rule.mainClock.advanceTimeBy(100)
                }
                println("==== Екран ====")
                // Uses the unmerged tree so that each Text node prints on its own line.
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().forEach { node ->
                        println(node.config[SemanticsProperties.Text].joinToString(" ") { it.text })
                    }
                println("==== Лог ====")
                MmLog.snapshot().forEach { println(it) }
                // The service is destroyed before the activity scenario and the local node close.
                service.destroy()
            }
        }
    }
}
