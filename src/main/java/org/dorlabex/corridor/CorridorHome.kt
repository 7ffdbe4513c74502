/*
 * Main screen showing the recent messages newest first, a recipient picker, the draft field, and
 * buttons that send the draft and publish or pull the roster. Sending parses the draft with
 * Addressing against each contact's alias and key plus the picked recipient, then queues it on
 * MonitorService under the alias from the config. Contacts come from the roster kept by
 * RosterSync; they are read once on first composition and read again after each pull. The status
 * line is shared with publishRoster and pullRoster, which run in a coroutine scope bound to this
 * screen.
 */
package org.dorlabex.corridor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.dorlabex.corridor.config.ConfigSummary
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.monitor.Addressing
import org.dorlabex.corridor.monitor.MonitorMessage
import org.dorlabex.corridor.monitor.MonitorService
import org.dorlabex.corridor.monitor.RosterSync

/** Home: the recent messages, the draft with its recipient, roster publish and pull, and the other screens. */
@Composable
fun CorridorHome(
    config: MonitorConfig,
    recent: List<MonitorMessage>,
    onEdit: () -> Unit,
    onInfo: () -> Unit,
    onLogs: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves the composition, which also
    // stops a publish or pull that is still running.
    val scope = rememberCoroutineScope()
    var draft by remember { mutableStateOf("") }
    // Held as a MutableState object rather than a delegate, so the same state can be passed to
    // publishRoster and pullRoster for them to write.
    val status = remember { mutableStateOf("") }
    // Read from SharedPreferences only here and after a pull; nothing else refreshes it.
    var contacts by remember { mutableStateOf(RosterSync.contacts(context)) }
    // Null means no single recipient, which is shown as all.
    var recipient by remember { mutableStateOf<Contact?>(null) }
    var choosing by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Коридор", style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onEdit) { Text("Настройки") }
            OutlinedButton(onClick = onInfo) { Text("Инфо") }
            OutlinedButton(onClick = onLogs) { Text("Логове") }
        }
        // weight(1f) gives the list the leftover height so the controls below stay on screen.
        // asReversed puts the last element of recent at the top without copying the list, and
        // Retry passes the message's outboxId to MonitorService.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(recent.asReversed()) { message ->
                MessageRow(message, onRetry = { MonitorService.retry(context, message.outboxId) })
            }
        }
        Box {
            TextButton(onClick = { choosing = true }) { Text("До: ${recipient?.alias ?: "всички"}") }
            DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                DropdownMenuItem(text = { Text("всички") }, onClick = { recipient = null; choosing = false })
                contacts.forEach { contact ->
                    DropdownMenuItem(text = { Text(contact.alias) }, onClick = { recipient = contact; choosing = false })
                }
            }
        }
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            label = { Text("Съобщение (@име текст)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Addressing.parse receives the draft, each contact as an alias-to-key pair, and the
            // picked recipient's key or null. On an error the status shows it and the draft is
            // kept; otherwise the draft is cleared only after the message has been queued.
            Button(onClick = {
                val addressed = Addressing.parse(draft, contacts.map { it.alias to it.key }, recipient?.key)
                if (addressed.error != null) {
                    status.value = addressed.error
                } else {
                    // An empty alias is sent when the config summary has none.
                    val alias = ConfigSummary.of(config).alias.orEmpty()
                    MonitorService.enqueueSend(context, addressed.text, addressed.recipientKey, alias)
                    draft = ""
                    status.value = "в опашката за изпращане"
                }
            }) { Text("Изпрати") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both roster calls receive a setter for the draft and the status state, and their
            // results reach the screen only through these.
            OutlinedButton(onClick = {
                scope.launch { publishRoster(context, config, { draft = it }, status) }
            }) { Text("Публикувай списъка") }
            OutlinedButton(onClick = {
                scope.launch {
                    pullRoster(context, config, { draft = it }, status)
                    // Runs after pullRoster returns, in the same coroutine, so the picker lists
                    // the entries that the pull just saved.
                    contacts = RosterSync.contacts(context)
                }
            }) { Text("Изтегли списъка") }
        }
        if (status.value.isNotEmpty()) Text(status.value)
    }
}

/**
 * Unread messages are drawn bold. At most one marker is shown: failed is checked before pending,
 * and pending before unread.
 */
@Composable
private fun MessageRow(message: MonitorMessage, onRetry: () -> Unit) {
    val weight = if (message.unread) FontWeight.Bold else FontWeight.Normal
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // An empty alias is shown as -Anon.
        Text(
            "${message.alias.ifEmpty { "-Anon" }} · ${localTime(message.timestamp)}",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = weight,
        )
        Text(message.text, fontWeight = weight)
        when {
            message.failed -> Row {
                Text("неуспешно", color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text("Опитай пак") }
            }
            message.pending -> Text("изпраща се…", style = MaterialTheme.typography.labelSmall)
            message.unread -> Text("непрочетено", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Uses the device's time zone as it was when this file's state was first used, so a later zone
 * change is not picked up.
 */
private val shortTime = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())

/**
 * Instant.parse needs an ISO-8601 instant, such as one ending in Z. Any text it rejects is shown
 * unchanged instead of failing the row.
 */
private fun localTime(timestamp: String): String =
    runCatching { shortTime.format(Instant.parse(timestamp)) }.getOrDefault(timestamp)
