/*
 * Tests the account lifecycle against the backend that ScamApp starts. A new FCM token given to
 * the messaging service is uploaded for the signed-in user. An expired access token is refreshed
 * and the request retried, and logout clears both server and local session state. Each test first
 * stores a session with app.signedIn, because launch reads it. Results are observed through the
 * backend's user objects, TokenHolder, SessionPrefs and the view model's socket.
 */
package com.obvibex.android

import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.FirebaseMessaging
import com.obvibex.android.fcm.ScamFirebaseMessagingService
import com.obvibex.android.network.SessionPrefs
import com.obvibex.android.network.TokenHolder
import com.obvibex.android.network.TokenRefreshedNotifier
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val app = ScamApp()

    @Test
    fun newFcmTokenIsUploadedWhenSignedIn() {
        val me = app.signedIn("me@x.org")
        Robolectric.setupService(ScamFirebaseMessagingService::class.java).onNewToken("t1")
        // The upload is asynchronous, so the test polls the backend's user record instead of
        // asserting right after onNewToken returns.
        app.waitUntil { me.fcmToken == "t1" }
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        // A negative lifetime makes the tokens issued by signedIn already expired. The lifetime is
        // set back to 60 s before launch, so the refreshed token stays valid for the rest of the
        // test.
        app.backend.accessLifetimeMs = -1
        app.signedIn("me@x.org")
        val expired = TokenHolder.accessToken
        app.backend.accessLifetimeMs = 60_000
        app.backend.makeContacts(app.backend.userFor("me@x.org", null).id, app.backend.userFor("peer@x.org", "Peer").id)
        app.launch()
        app.waitFor("Peer")
        assertNotEquals(expired, TokenHolder.accessToken)
        // The refreshed token must also be persisted: reloading SessionPrefs into TokenHolder has
        // to give the same value that is in memory now.
        assertEquals(TokenHolder.accessToken, runBlocking { SessionPrefs(app.context).run { loadIntoHolder(); TokenHolder.accessToken } })
        app.waitUntil { app.vm().socket?.raw()?.connected() == true }
        val socket = app.vm().socket
        // After a refresh notice the view model must swap in a new connected socket; the !== check
        // rejects the old socket merely reconnecting.
        TokenRefreshedNotifier.notifyRefresh()
        app.waitUntil { app.vm().socket.let { it !== socket && it?.raw()?.connected() == true } }
    }

    @Test
    fun logoutClearsServerTokenAndSession() {
        val me = app.signedIn("me@x.org")
        app.launch()
        app.waitUntil { me.fcmToken != null }
        val fcm = me.fcmToken
        // homeButtons holds the invite button and the logout button, so index 1 is logout.
        app.waitUntil { app.homeButtons().fetchSemanticsNodes().size == 2 }
        app.homeButtons()[1].performClick()
        app.waitFor("SCAM")
        assertNull(me.fcmToken)
        // Logout must also replace the device's FCM token, not only drop it on the server.
        assertNotEquals(fcm, FirebaseMessaging.getInstance().token.result)
        assertFalse(runBlocking { SessionPrefs(app.context).isLoggedInFlow.first() })
    }
}
