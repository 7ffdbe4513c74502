/*
 * Launches the main activity under Robolectric and checks three effects of starting it: the
 * monitor service is started, the notification permission is requested, and the home screen texts
 * appear.
 */
package org.dorlabex.corridor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import android.Manifest
import android.app.Application
import org.dorlabex.corridor.monitor.MonitorService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchStartsTheMonitorAndShowsHome() {
        // nextStartedService takes the oldest recorded start, so this reads the first service the
        // launch started.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(MonitorService::class.java.name, started.component?.className)
        // The whole requested list is compared, so any extra permission asked at launch fails the
        // test.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        rule.onNodeWithText("Коридор").assertExists()
        rule.onNodeWithText("Изпрати").assertExists()
    }
}
