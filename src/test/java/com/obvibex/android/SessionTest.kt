/*
 * Checks which screen a cold start shows: the login screen with an enabled Google button when
 * nothing is stored, or the contact list when signedIn stored tokens beforehand.
 */
package com.obvibex.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val app = ScamApp()

    @Test
    fun startWithoutSessionShowsLogin() {
        app.launch()
        app.waitFor("SCAM")
        app.compose.onNodeWithText("Войти через Google").assertIsEnabled()
    }

    @Test
    fun startWithStoredSessionRestoresHome() {
        val me = app.signedIn("me@x.org")
        app.backend.makeContacts(me.id, app.backend.userFor("peer@x.org", "Peer").id)
        app.launch()
        app.waitFor("Peer")
        // "SCAM" appears on the login screen, so its absence confirms the restore went straight to
        // home.
        app.compose.onNodeWithText("SCAM").assertDoesNotExist()
    }
}
