/*
 * Tests how ScamFirebaseMessagingService handles incoming-call data messages. It starts an
 * activity with IncomingCallPush.ACTION only for an unexpired "incoming_call" of version "1", and
 * only while the app process is not in the foreground. appIn fakes the process importance through
 * the shadow ActivityManager. push builds the message, delivers it to a newly set-up service and
 * returns the next started activity, or null when none was started.
 */
package com.obvibex.android

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Intent
import android.telecom.TelecomManager
import com.google.firebase.messaging.RemoteMessage
import com.obvibex.android.fcm.ScamFirebaseMessagingService
import com.obvibex.android.push.IncomingCallPush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val app = ScamApp()

    private fun appIn(importance: Int) {
        val am = app.context.getSystemService(ActivityManager::class.java)!!
        shadowOf(am).setProcesses(listOf(RunningAppProcessInfo().also { it.processName = app.context.packageName; it.importance = importance }))
    }

    /**
     * expires_at is epoch milliseconds sent as a string; the default of 30 s ahead keeps the push
     * fresh.
     */
    private fun push(type: String = "incoming_call", v: String = "1", expiresAt: Long = System.currentTimeMillis() + 30_000): Intent? {
        val data = mapOf("type" to type, "v" to v, "call_id" to "c1", "caller_user_id" to "u1", "caller_display_name" to "Zed", "expires_at" to "$expiresAt")
        Robolectric.setupService(ScamFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data))
        return shadowOf(app.context).nextStartedActivity
    }

    @Test
    fun pushInBackgroundStartsTheIncomingCall() {
        app.signedIn("me@x.org")
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED)
        val intent = push()!!
        assertEquals(IncomingCallPush.ACTION, intent.action)
        assertEquals("c1", intent.getStringExtra(IncomingCallPush.EXTRA_CALL_ID))
        app.launch(intent)
        app.waitFor("Zed")
        // Launching with the push intent must report the call to Telecom with the call id in the
        // "scam_call_id" extra and open the socket.
        assertEquals("c1", shadowOf(app.context.getSystemService(TelecomManager::class.java)!!).lastIncomingCall.extras.getString("scam_call_id"))
        app.waitUntil { app.vm().socket != null }
    }

    @Test
    fun pushIsIgnoredWhenExpiredOfAnotherKindOrInForeground() {
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED)
        // A push that expired 3 s ago, one of another type and one of version "2" each start no
        // activity.
        assertNull(push(expiresAt = System.currentTimeMillis() - 3_000))
        assertNull(push(type = "message"))
        assertNull(push(v = "2"))
        appIn(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        // The same valid push starts nothing in the foreground and starts the activity once the
        // process is cached again.
        assertNull(push())
        appIn(RunningAppProcessInfo.IMPORTANCE_CACHED)
        assertNotNull(push())
    }
}
