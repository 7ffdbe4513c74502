/*
 * Posts one system notification when a poll brings messages from others while the app is not
 * visible, and removes it on request. The channel must exist before observe posts to it.
 */
package org.dorlabex.corridor.monitor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.dorlabex.corridor.MainActivity
import org.dorlabex.corridor.R

/** System notifications for fresh messages from others that arrive while the app is hidden. */
object MessageAlerts {
    const val CHANNEL_ID = "dorlabex_messages"
    /**
     * A single fixed id, so each alert replaces the previous one and clear removes whichever is
     * shown.
     */
    const val NOTIFICATION_ID = 42

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Съобщения", NotificationManager.IMPORTANCE_HIGH)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun observe(context: Context, fresh: List<MonitorMessage>) {
        // Own messages never trigger an alert, and nothing is posted while the app is visible.
        val others = fresh.filter { !it.own }
        if (MonitorService.appVisible || others.isEmpty()) return
        // maxBy compares the timestamp strings, so it picks the latest message only while they all
        // share one fixed-width format.
        val latest = others.maxBy { it.timestamp }
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 2 with this intent. The
        // intent flags bring a running MainActivity forward instead of stacking another instance.
        val open = PendingIntent.getActivity(
            context,
            2,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The title carries the number of messages from others, and the text shows only the latest
        // one; tapping opens the app and dismisses the notification.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_dorlabex)
            .setContentTitle(context.getString(R.string.monitor_new, others.size))
            .setContentText("${latest.alias}: ${latest.text}")
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
    }

    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }
}
