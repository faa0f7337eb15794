package it.zalrerio.android.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import it.zalrerio.android.BuildConfig
import it.zalrerio.android.MainActivity
import it.zalrerio.android.R
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.security.SecureTokenStore
import java.time.OffsetDateTime

/**
 * Turns the periodic check for offer alerts and owner updates on or off. The alarm outlives the
 * app's process; each check asks the server for what is new since the previous one.
 */
object NotificationScheduler {
    private const val CHANNEL_ID = "zalrerio_updates"
    private const val INTERVAL = AlarmManager.INTERVAL_HOUR

    fun update(context: Context, enabled: Boolean) {
        val preferences = preferences(context)
        preferences.edit {
            putBoolean("notifications_enabled", enabled)
            // The first check asks for what is new since the alerts were turned on.
            if (enabled && !preferences.contains("notifications_since")) putString("notifications_since", OffsetDateTime.now().toString())
        }
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val check = PendingIntent.getBroadcast(
            context, 0, Intent(context, OfferCheckReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (enabled) {
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, check)
        } else {
            alarms.cancel(check)
        }
    }

    /** One check, blocking: call it off the main thread. */
    fun check(context: Context) {
        val preferences = preferences(context)
        val token = SecureTokenStore(context).read() ?: return
        if (!preferences.getBoolean("notifications_enabled", false)) return
        val since = preferences.getString("notifications_since", null) ?: OffsetDateTime.now().toString()
        val batch = ZalreRioApi(BuildConfig.API_BASE_URL).notifications(token, since)
        preferences.edit { putString("notifications_since", batch.checkedAt) }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Offerte e aggiornamenti", NotificationManager.IMPORTANCE_DEFAULT))
        }
        batch.updates.forEach { update ->
            val open = Intent(Intent.ACTION_VIEW, Uri.parse(update.actionUrl), context, MainActivity::class.java)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(update.title)
                .setContentText(update.message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, update.id.toInt(), open, PendingIntent.FLAG_IMMUTABLE))
                .build()
            manager.notify(update.id.toInt(), notification)
        }
    }

    private fun preferences(context: Context) = context.getSharedPreferences("zalrerio", Context.MODE_PRIVATE)
}

/** Runs one check each time the alarm fires. */
class OfferCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread {
            try {
                runCatching { NotificationScheduler.check(context.applicationContext) }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
