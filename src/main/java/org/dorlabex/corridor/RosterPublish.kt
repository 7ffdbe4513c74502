/*
 * Publishes the roster through RosterSync with the given config, writes the returned result into
 * the status text using the roster_put string, then clears the draft by passing an empty string.
 */
package org.dorlabex.corridor

import android.content.Context
import androidx.compose.runtime.MutableState
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.monitor.RosterSync

suspend fun publishRoster(context: Context, config: MonitorConfig, onDraftChange: (String) -> Unit, status: MutableState<String>) {
    val result = RosterSync.publish(config, context)
    status.value = context.getString(R.string.roster_put, result)
    onDraftChange("")
}
