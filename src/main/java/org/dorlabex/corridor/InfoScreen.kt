/*
 * Shows the monitor's state from the values passed in and keeps no state of its own. Start, Stop
 * and Back only call the given callbacks, so the caller decides what the screen shows after a
 * click.
 */
package org.dorlabex.corridor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.dorlabex.corridor.config.MonitorConfig

/** The monitor's state, its last cycle and diagnostics, with Start and Stop. */
@Composable
fun InfoScreen(
    config: MonitorConfig,
    monitoring: Boolean,
    polling: Boolean,
    lastCycleAt: Long,
    diagnostics: String,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Състояние", style = MaterialTheme.typography.titleLarge)
        Text(if (monitoring) "Мониторът работи" else "Мониторът е спрян")
        Text(if (polling) "Проверка в ход…" else "Няма проверка в ход")
        // Zero stands for no finished cycle and shows a dash. Any other value is taken as epoch
        // milliseconds and formatted in the device's locale and zone, with a new formatter built
        // on each composition.
        val last = if (lastCycleAt == 0L) "—" else SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(Date(lastCycleAt))
        Text("Последен цикъл: $last")
        // Shows the sizes of the configured key and router lists as stored, plus the interval in
        // seconds.
        Text("Ключове: ${config.watchedPubs.size} · рутери: ${config.routers.size} · интервал: ${config.pollSeconds} с")
        Text(diagnostics)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onStart) { Text("Старт") }
            OutlinedButton(onClick = onStop) { Text("Стоп") }
            TextButton(onClick = onBack) { Text("Назад") }
        }
    }
}
