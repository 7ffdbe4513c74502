/*
 * Shows the lines of MmLog, re-reading a snapshot every second while the screen is composed. The
 * loop runs in a LaunchedEffect keyed on Unit, so it starts once and is cancelled at its delay
 * when the screen leaves the composition.
 */
package org.dorlabex.corridor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.dorlabex.corridor.monitor.MmLog

/** The in-app log, refreshed once a second, with Clear. */
@Composable
fun LogsScreen(onBack: () -> Unit) {
    // Seeded with a snapshot so the first frame is filled before the loop's first pass.
    var lines by remember { mutableStateOf(MmLog.snapshot()) }
    LaunchedEffect(Unit) {
        while (true) {
            lines = MmLog.snapshot()
            delay(1000)
        }
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Also empties the local list, so the screen clears at once instead of up to a second
            // later.
            OutlinedButton(onClick = { MmLog.clear(); lines = emptyList() }) { Text("Изчисти") }
            TextButton(onClick = onBack) { Text("Назад") }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(lines) { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
