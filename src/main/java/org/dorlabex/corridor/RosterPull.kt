/*
 * Pulls the roster through RosterSync with the given config, writes the returned result into the
 * status text using the roster_pull string, then clears the draft with an empty string.
 */
package org.dorlabex.corridor

import android.content.Context
import androidx.compose.runtime.MutableState
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.monitor.RosterSync

suspend fun pullRoster(context: Context, config: MonitorConfig, onDraftChange: (String) -> Unit, status: MutableState<String>) {
    val result = RosterSync.pull(config, context)
    status.value = context.getString(R.string.roster_pull, result)
    onDraftChange("")
}
