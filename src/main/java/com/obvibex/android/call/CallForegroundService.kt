/*
 * Keeps an ongoing, low-priority call notification posted by promoting this service to the
 * foreground each time it is started. Callers use start and stop in the companion. Each start
 * command ensures the channel exists, builds a notification whose tap reopens MainActivity, and
 * calls startForeground with the fixed NOTIF_ID, so repeated starts replace the same notification
 * rather than adding new ones.
 */
package com.obvibex.android.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.obvibex.android.MainActivity
import com.obvibex.android.R

/**
 * Foreground service with phone-call and microphone types so the process can keep the call stack alive
 * while the app is in the background.
 */
class CallForegroundService : Service() {

    /**
     * Returning null means the service cannot be bound; it runs only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before a notification is posted under CHANNEL_ID; creating it
        // again on later starts only refreshes its name.
        ensureChannel()
        val open = Intent(this, MainActivity::class.java).apply {
            // On a tap, SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward
            // instead of stacking a new copy.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        // FLAG_IMMUTABLE is required for apps targeting Android 12 or higher; UPDATE_CURRENT
        // refreshes an existing matching PendingIntent.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pi = PendingIntent.getActivity(this, 0, open, piFlags)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(getString(R.string.call_notif_title))
            .setContentText(getString(R.string.call_notif_text))
            .setContentIntent(pi)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // On Android 14 and later the foreground service types must be passed, and they must also
        // be declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notification)
        }
        // START_STICKY lets the system recreate the service after it is killed, which calls this
        // method again with a null intent; that is harmless because the intent is never read.
        return START_STICKY
    }

    private fun ensureChannel() {
        // If the manager is unavailable, the channel step is skipped and startForeground still
        // runs.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.call_notif_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        nm.createNotificationChannel(ch)
    }

    companion object {
        private const val CHANNEL_ID = "scam_call"
        private const val NOTIF_ID = 7101

        fun start(context: Context) {
            val i = Intent(context, CallForegroundService::class.java)
            // startForegroundService requires the service to call startForeground shortly
            // afterwards, and onStartCommand always does.
            context.startForegroundService(i)
        }

        fun stop(context: Context) {
            // Stopping the service also removes its foreground notification.
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
