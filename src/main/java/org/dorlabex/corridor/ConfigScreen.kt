/*
 * Edits a MonitorConfig as plain text fields and hands a rebuilt config to onSave. Each field
 * lives in remembered string state that is seeded from config on first composition only, so a
 * later config argument does not reset what has been typed. On every recomposition, ConfigCodec
 * normalizes the texts into a new MonitorConfig and KeyValidator checks the identity and BEP44
 * JSON. As a result, the summary, the warning and the field errors always follow the current text.
 * An imported bundle writes into the same state, and Save passes the rebuilt config only when both
 * key checks return null.
 */
package org.dorlabex.corridor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dorlabex.corridor.config.BundleCodec
import org.dorlabex.corridor.config.ConfigCodec
import org.dorlabex.corridor.config.ConfigSummary
import org.dorlabex.corridor.config.KeyValidator
import org.dorlabex.corridor.config.MonitorConfig

/** Settings: watched keys, routers, identity and BEP44 JSON, poll seconds, and a pasted bundle to import. */
@Composable
fun ConfigScreen(
    config: MonitorConfig,
    onSave: (MonitorConfig) -> Unit,
    onCancel: () -> Unit,
) {
    // Each list is edited one entry per line, and ConfigCodec.lines splits the text back into
    // entries when the config is rebuilt below.
    var pubs by remember { mutableStateOf(config.watchedPubs.joinToString("\n")) }
    var routers by remember { mutableStateOf(config.routers.joinToString("\n")) }
    var identity by remember { mutableStateOf(config.identityJson) }
    var bep44 by remember { mutableStateOf(config.bep44Json) }
    // The interval is kept as text so that any input can be typed;
    // ConfigCodec.normalizePollSeconds turns it into a number and also receives the stored value.
    var poll by remember { mutableStateOf(config.pollSeconds.toString()) }
    var bundle by remember { mutableStateOf("") }
    // Holds the feedback from import and Save; an empty string hides it.
    var status by remember { mutableStateOf("") }

    // Rebuilt on every recomposition, so Save always passes exactly what the fields show, with the
    // JSON texts trimmed.
    val updated = MonitorConfig(
        watchedPubs = ConfigCodec.normalizePubs(ConfigCodec.lines(pubs)),
        routers = ConfigCodec.normalizeRouters(ConfigCodec.lines(routers)),
        identityJson = identity.trim(),
        bep44Json = bep44.trim(),
        pollSeconds = ConfigCodec.normalizePollSeconds(poll, config.pollSeconds),
    )
    // The checks run on the untrimmed text, while the config stores the trimmed text. A null
    // result means no error, and any other value is shown under its field.
    val identityError = KeyValidator.checkIdentity(identity)
    val bep44Error = KeyValidator.checkBep44(bep44)
    val summary = ConfigSummary.of(updated)

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Настройки", style = MaterialTheme.typography.titleLarge)
        Field("Пакет за внасяне (JSON)", bundle) { bundle = it }
        // Import copies only the non-blank identity, BEP44 and key parts of the parsed bundle, so
        // a bundle without one of them leaves that field as it is. The routers are always replaced
        // by the bundle's merge with the current router text, and the bundle field is cleared only
        // on success.
        OutlinedButton(onClick = {
            val data = BundleCodec.parse(bundle)
            if (data == null) {
                status = "пакетът не се разпознава"
            } else {
                if (data.identityJson.isNotBlank()) identity = data.identityJson
                if (data.bep44Json.isNotBlank()) bep44 = data.bep44Json
                if (data.pubs.isNotEmpty()) pubs = data.pubs.joinToString("\n")
                routers = data.mergeRouters(routers)
                bundle = ""
                status = "пакетът е внесен"
            }
        }) { Text("Внеси пакета") }
        Field("Следени BEP44 ключове (hex)", pubs) { pubs = it }
        Field("Рутери (host:port)", routers) { routers = it }
        Field("Идентичност (JSON)", identity, identityError) { identity = it }
        Field("BEP44 ключове (JSON)", bep44, bep44Error) { bep44 = it }
        Field("Интервал на проверка (с)", poll) { poll = it }
        Text("Псевдоним: ${summary.alias ?: "—"} · идентичност: ${if (summary.hasIdentity) "да" else "не"}")
        Text("BEP44: ${summary.bep44Short ?: "—"}")
        if (summary.impersonates(updated.watchedPubs)) {
            Text("Внимание: собственият BEP44 ключ е сред следените", color = MaterialTheme.colorScheme.error)
        }
        if (status.isNotEmpty()) Text(status)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Uses the errors from the composition in which the click happened. On failure nothing
            // is saved, and the typed text stays for correction.
            Button(onClick = {
                if (identityError == null && bep44Error == null) onSave(updated)
                else status = "не е запазено: поправи ключовете"
            }) { Text("Запази") }
            OutlinedButton(onClick = onCancel) { Text("Отказ") }
        }
    }
}

/**
 * A non-null error marks the field as invalid and shows the message below it; with null, no
 * supporting text is passed.
 */
@Composable
private fun Field(label: String, value: String, error: String? = null, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth(),
    )
}
