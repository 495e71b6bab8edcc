/*
 * Handles two push events. A refreshed push token is uploaded to the backend only when a saved
 * session access token exists. A version 1 incoming_call data message opens MainActivity with the
 * call details as extras. Token uploads run off the main thread in a service-wide IO scope, while
 * message handling runs synchronously and drops payloads that are malformed, expired, or that
 * arrive while the app's main process is in the foreground.
 */
package com.obvibex.android.fcm

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obvibex.android.MainActivity
import com.obvibex.android.network.FcmTokenBody
import com.obvibex.android.network.NetworkModule
import com.obvibex.android.network.SessionPrefs
import com.obvibex.android.network.TokenHolder
import com.obvibex.android.push.IncomingCallPush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ScamFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed upload from cancelling later launches in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        scope.launch {
            val prefs = SessionPrefs(applicationContext)
            // The saved session is loaded first so that TokenHolder.accessToken reflects it.
            prefs.loadIntoHolder()
            val access = TokenHolder.accessToken
            // Without a signed-in session, the new token is not sent.
            if (access.isNullOrBlank()) return@launch
            try {
                val api = NetworkModule.createApi(applicationContext)
                api.updateFcmToken(FcmTokenBody(fcmToken = token))
            } catch (_: Exception) {
                // Upload failures are ignored.
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing call_id or caller_user_id, or a non-numeric expires_at, also drops the
        // message.
        if (data["type"] != "incoming_call" || data["v"] != "1") return
        val callId = data["call_id"] ?: return
        val callerUserId = data["caller_user_id"] ?: return
        val expiresAtMs = data["expires_at"]?.toLongOrNull() ?: return
        // An empty display name is treated as absent, so no extra is added for it.
        val displayName = data["caller_display_name"]?.takeIf { it.isNotEmpty() }
        val now = System.currentTimeMillis()
        // This allows 2 seconds of clock slack: with expires_at 10000, the call still opens at now
        // 12000 but not at 12001.
        if (now > expiresAtMs + 2_000L) return
        if (isAppInForeground()) return
        val intent = Intent(this, MainActivity::class.java).apply {
            action = IncomingCallPush.ACTION
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
            // delivers the intent to an existing MainActivity instead of creating another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(IncomingCallPush.EXTRA_CALL_ID, callId)
            putExtra(IncomingCallPush.EXTRA_CALLER_USER_ID, callerUserId)
            if (displayName != null) {
                putExtra(IncomingCallPush.EXTRA_CALLER_DISPLAY_NAME, displayName)
            }
            putExtra(IncomingCallPush.EXTRA_EXPIRES_AT, expiresAtMs)
        }
        startActivity(intent)
    }

    private fun isAppInForeground(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pkg = packageName
        @Suppress("DEPRECATION")
        val procs = am.runningAppProcesses ?: return false
        // Only the process named after the package, the default main process, is checked; other
        // processes of the app are ignored.
        return procs.any { it.processName == pkg && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }
}
