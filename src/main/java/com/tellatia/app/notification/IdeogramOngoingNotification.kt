/*
 * Keeps one ongoing, silent notification in step with the stored settings and keeps itself
 * refreshed. refreshFromApp reads a snapshot of the settings and the ideogram catalog, then posts
 * or cancels the notification. It then sets a one-shot RTC alarm for the next slot boundary. That
 * alarm fires IdeogramRefreshReceiver, which calls refreshFromApp again and then updates the
 * Glance widgets, so each run arms the next one. If refreshFromApp throws before its alarm step,
 * no new alarm is set by that run.
 */
package com.tellatia.app.notification

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.glance.appwidget.updateAll
import com.tellatia.app.MainActivity
import com.tellatia.app.R
import com.tellatia.app.TellatiaApp
import com.tellatia.app.domain.DailyIdeogramSelector
import com.tellatia.app.widget.TellatiaGlanceWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android's stand-in for a Live Activity: one ongoing, silent notification with the island
 * ideogram (第二), refreshed by an alarm at the start of each slot.
 */
object IdeogramOngoingNotification {
    private const val CHANNEL_ID = "tellatia_ongoing"
    /**
     * A fixed id makes each notify replace the previous notification and lets cancel remove it.
     */
    private const val NOTIFICATION_ID = 2

    fun ensureChannel(context: Context) {
        // Low importance together with a null sound keeps the channel quiet. The method is called
        // before every post.
        val channel = NotificationChannel(CHANNEL_ID, "Tellatia", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null)
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** POST_NOTIFICATIONS is a runtime permission only from Android 13 on. */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Posts or cancels the notification from the stored settings, then schedules the next refresh
     * at the earlier of the next widget slot and the next island slot, whether or not it is on.
     */
    suspend fun refreshFromApp(app: TellatiaApp) {
        // first() takes the current value once rather than subscribing, so later settings changes
        // take effect only on the next refresh.
        val settings = app.prefs.settings.first()
        // The catalog load runs on the IO dispatcher so it does not occupy the caller's
        // dispatcher.
        val catalog = withContext(Dispatchers.IO) { app.ideograms.loadAll() }
        val nowSeconds = System.currentTimeMillis() / 1000
        val islandSeconds = settings.effectiveIslandInterval.seconds
        val manager = NotificationManagerCompat.from(app)
        // Missing permission leads to the cancel branch, the same as a disabled island. The alarm
        // below is still scheduled in both cases, so a permission granted later shows up at the
        // next slot.
        if (settings.islandEnabled && hasPermission(app)) {
            ensureChannel(app)
            // The ideogram is chosen from the current time, the island interval and the catalog,
            // so it can change at each island slot boundary.
            val ideogram = DailyIdeogramSelector.islandIdeogram(
                nowSeconds, islandSeconds, catalog, settings.allowsIndependentStreams
            )
            // When the two scripts differ, the title shows both separated by a middle dot.
            // Otherwise it shows only the traditional form.
            val glyphs = if (ideogram.hasDistinctScripts) "${ideogram.traditional} · ${ideogram.simplified}" else ideogram.traditional
            // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
            // PendingIntents on newer Android versions.
            val open = PendingIntent.getActivity(
                app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(app, R.color.tellatia_orange))
                .setContentTitle("$glyphs  ${ideogram.pinyin}")
                .setContentText(ideogram.meanings.text(settings.language))
                .setContentIntent(open)
                .setOngoing(true)
                .setSilent(true)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
        } else {
            manager.cancel(NOTIFICATION_ID)
        }
        // The earlier of the two boundaries wins, so both the notification and the widget are
        // refreshed on time. Example: at now=1000 with island 600 and widget 900, the island
        // boundary is 1200 and the widget boundary is 1800, so the alarm is set for 1200.
        val nextSeconds = minOf(
            nextSlotStart(nowSeconds, islandSeconds),
            nextSlotStart(nowSeconds, settings.effectiveWidgetInterval.seconds),
        )
        // RTC does not wake the device, and set is inexact on current Android, so a refresh can
        // run later than the boundary. The seconds value is converted to milliseconds for
        // AlarmManager.
        app.getSystemService(AlarmManager::class.java)
            ?.set(AlarmManager.RTC, nextSeconds * 1000, refreshIntent(app))
    }

    /**
     * The method floors the time to the start of the current slot and adds one interval, so a time
     * exactly on a boundary yields the next one. Example: now=1200 with interval 600 gives
     * (2+1)*600 = 1800.
     */
    private fun nextSlotStart(nowSeconds: Long, intervalSeconds: Int): Long {
        // Coercing the interval to at least 1 avoids division by zero for a zero or negative
        // interval.
        val interval = intervalSeconds.coerceAtLeast(1)
        return (nowSeconds / interval + 1) * interval
    }

    /**
     * The request code and intent are the same on every call, so this is the same PendingIntent
     * each time and a new alarm replaces any pending one.
     */
    private fun refreshIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, IdeogramRefreshReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/** Fired by the refresh alarm: refreshes the notification and the widget for the new slot. */
class IdeogramRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as TellatiaApp
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can finish
        // its suspending work.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                IdeogramOngoingNotification.refreshFromApp(app)
                // The widget update runs after the notification refresh, and only if that refresh
                // did not throw.
                TellatiaGlanceWidget().updateAll(app)
            } finally {
                // finish runs in finally, so the pending broadcast is released even when the
                // refresh or the widget update throws.
                pending.finish()
            }
        }
    }
}
