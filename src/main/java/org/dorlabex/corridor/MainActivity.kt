/*
 * Hosts the app's only activity and connects a Compose UI to the monitor service and the saved
 * configuration. On create, it asks for notification permission where needed, starts the monitor
 * and loads the config from ConfigStore. Resume and pause tell MonitorService whether the app is
 * on screen. Once a second, the UI copies the service's running flag, polling flag, last-cycle
 * time, recent list and diagnostics into Compose state. Three flags pick one of four screens.
 */
package org.dorlabex.corridor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.dorlabex.corridor.config.ConfigStore
import org.dorlabex.corridor.monitor.MessageAlerts
import org.dorlabex.corridor.monitor.MmLog
import org.dorlabex.corridor.monitor.MonitorService

class MainActivity : ComponentActivity() {

    /**
     * The result callback is empty, so a refusal is not acted on. Registration happens at
     * construction because the Activity Result API requires it before the activity is started.
     */
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onResume() {
        super.onResume()
        // Приложение на экране: непрочитанное сбрасывается, системные оповещения убираются.
        MonitorService.setAppVisible(true)
        MonitorService.markAllRead(this)
        MessageAlerts.clear(this)
    }

    override fun onPause() {
        // Visibility is cleared before super.onPause, so the service treats the app as hidden from
        // this point on.
        MonitorService.setAppVisible(false)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Разрешение на оповещения (API 33+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // This runs only on API 33+ and only while the permission is not granted. Because it
            // sits in onCreate, it asks again each time the activity is recreated, for example
            // after a rotation.
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Автозапуск монитора.
        MonitorService.start(this)

        // A single store per onCreate serves the initial load and every later save from the
        // settings screen.
        val store = ConfigStore(this)

        setContent {
            MaterialTheme {
                // The config is read from storage once per composition. After that it changes only
                // through onSave.
                var config by remember { mutableStateOf(store.load()) }
                // При запуске показывается главный экран, настройки - по запросу.
                var editing by remember { mutableStateOf(false) }
                var showInfo by remember { mutableStateOf(false) }
                var showLogs by remember { mutableStateOf(false) }
                // These start from the service's current values. The polling loop below keeps them
                // up to date.
                var monitoring by remember   { mutableStateOf(MonitorService.running) }
                var polling by remember      { mutableStateOf(MonitorService.polling) }
                var lastCycleAt by remember  { mutableLongStateOf(MonitorService.lastCycleAt) }
                var recent by remember       { mutableStateOf(MonitorService.recent) }
                var diagnostics by remember  { mutableStateOf(MonitorService.diagnostics) }

                // Опрос состояния сервиса раз в секунду.
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) keeps the loop running for as long as this composition
                    // lives. Shown values can lag the service by up to one second.
                    while (true) {
                        monitoring = MonitorService.running
                        polling = MonitorService.polling
                        lastCycleAt = MonitorService.lastCycleAt
                        recent = MonitorService.recent
                        diagnostics = MonitorService.diagnostics
                        delay(1000)
                    }
                }

                when {
                    // Branch order sets precedence: editing wins over logs, logs over info, and
                    // info over home. onSave stores the config, shows it and calls start again so
                    // the monitor picks up the new settings.
                    editing -> ConfigScreen(
                        config = config,
                        onSave = { updated ->
                            // Сохранили -> применили: монитор запускается с новым конфигом.
                            store.save(updated)
                            config = updated
                            editing = false
                            MmLog.add("настройки: ключове=${updated.watchedPubs.size}, " +
                                    "рутери=${updated.routers.size}")
                            MonitorService.start(this)
                        },
                        onCancel = { editing = false }
                    )
                    showLogs -> LogsScreen(onBack = { showLogs = false })
                    // onStart and onStop set monitoring at once, so the screen changes before the
                    // next poll. The poll then replaces it with the service's own running value.
                    showInfo -> InfoScreen(
                        config = config,
                        monitoring = monitoring,
                        polling = polling,
                        lastCycleAt = lastCycleAt,
                        diagnostics = diagnostics,
                        onStart = { MonitorService.start(this); monitoring = true },
                        onStop = { MonitorService.stop(this); monitoring = false },
                        onBack = { showInfo = false }
                    )
                    else -> CorridorHome(
                        config = config,
                        recent = recent,
                        onEdit = { editing = true },
                        onInfo = { showInfo = true },
                        onLogs = { showLogs = true }
                    )
                }
            }
        }
    }
}
