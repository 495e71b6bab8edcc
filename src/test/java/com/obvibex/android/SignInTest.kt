/*
 * Tests Google sign-in and invite links on the login screen. signIn presses the button, checks
 * that the activity asked for GoogleSignIn.ACTION_SIGN_IN, and returns a result carrying either an
 * account email or a failure status. The app then signs in with the backend. Invite links arrive
 * either as the launch intent or through onNewIntent, and an accepted invite code is shown on the
 * login screen.
 */
package com.obvibex.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.messaging.FirebaseMessaging
import com.obvibex.android.network.SessionPrefs
import com.obvibex.android.telecom.ScamConnectionService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val app = ScamApp()

    /** Presses the sign-in button and answers the sign-in stand-in's intent as the host would. */
    private fun signIn(answer: Intent) {
        app.compose.onNodeWithText("Войти через Google").performClick()
        app.compose.waitForIdle()
        val activity = shadowOf(app.activity())
        // The shadow records the startActivityForResult request; its intent is handed back with
        // the answer as if the host had replied.
        val request = activity.nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    private fun account(email: String) = Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email)

    @Test
    fun signInShowsContactsAndRegistersDevice() {
        // The user and a contact exist before sign-in, so signing in with the same email must show
        // "Peer".
        val me = app.backend.userFor("me@x.org", "Me")
        app.backend.makeContacts(me.id, app.backend.userFor("peer@x.org", "Peer").id)
        app.launch()
        app.waitFor("SCAM")
        signIn(account("me@x.org"))
        app.waitFor("Peer")
        assertTrue(runBlocking { SessionPrefs(app.context).isLoggedInFlow.first() })
        // Sign-in must also upload the current FCM token and register the self-managed phone
        // account "scam_self_managed" with Telecom.
        app.waitUntil { me.fcmToken == FirebaseMessaging.getInstance().token.result }
        val tm = app.context.getSystemService(TelecomManager::class.java)!!
        assertNotNull(tm.getPhoneAccount(PhoneAccountHandle(ComponentName(app.context, ScamConnectionService::class.java), "scam_self_managed")))
    }

    @Test
    fun signInFailuresAreShown() {
        app.launch()
        app.waitFor("SCAM")
        // A result with a status and no email makes getSignedInAccountFromIntent fail with that
        // code, which appears in the error text.
        signIn(Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 10))
        app.waitFor("ошибка конфигурации (10)")
        // An unknown invite code typed into the field makes the backend refuse the sign-in with
        // HTTP 400.
        app.compose.onNode(hasSetTextAction()).performTextInput("no-such-invite")
        signIn(account("me@x.org"))
        app.waitFor("HTTP 400")
    }

    @Test
    fun inviteLinkOnColdStartMakesContacts() {
        val inviter = app.backend.userFor("inviter@x.org", "Inviter")
        app.backend.invites["p1"] = inviter.id
        // Cold start with an invite URL: its code "p1" is shown before sign-in, and the new user
        // becomes a contact of the inviter.
        app.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://scam.example/invite/p1")).setClass(app.context, MainActivity::class.java))
        app.waitFor("p1")
        signIn(account("new@x.org"))
        app.waitFor("Inviter")
        val invitee = app.backend.userFor("new@x.org", null)
        assertTrue(app.backend.contacts.getValue(inviter.id).containsKey(invitee.id))
    }

    @Test
    fun inviteLinkThroughNewIntentIsPrefilledOtherLinksIgnored() {
        app.launch()
        app.waitFor("SCAM")
        // Only the http link with an /invite/ path is taken here: the /join/ link and the ftp link
        // leave no trace, so only p4 appears.
        for (link in listOf("https://scam.example/join/p2", "ftp://scam.example/invite/p3", "http://scam.example/invite/p4")) {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity(), Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        app.waitFor("p4")
        app.compose.onNodeWithText("p2", substring = true).assertDoesNotExist()
        app.compose.onNodeWithText("p3", substring = true).assertDoesNotExist()
    }
}
