/*
 * Tests the home screen: the invite link dialog with share and copy, how contact titles are
 * chosen, renaming a contact, and the per-contact call history screen. Each test signs in and
 * seeds contacts and history directly in the backend before launching. The contact helper creates
 * users with or without an email and links them to me. home() then only has to launch and wait for
 * the expected texts.
 */
package com.obvibex.android

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.obvibex.backend.Backend
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val app = ScamApp()

    /**
     * Each test must set this before calling contact(), which links every new peer to it.
     */
    private lateinit var me: Backend.User

    private fun contact(email: String?, name: String?): Backend.User {
        // A user without an email cannot come from userFor, so it is built by hand with id
        // "u-<name>" and put into the backend's user map; its fourth value is what the title falls
        // back to, as the "pub-dan" title checked below shows.
        val peer = if (email != null) app.backend.userFor(email, name) else Backend.User("u-$name", null, null, "pub-$name").also { app.backend.users[it.id] = it }
        app.backend.makeContacts(me.id, peer.id)
        return peer
    }

    private fun home(vararg waitFor: String) {
        app.launch()
        waitFor.forEach { app.waitFor(it) }
    }

    @Test
    fun inviteLinkIsSharedAndCopied() {
        me = app.signedIn("me@x.org")
        home()
        // Waits until both unlabelled home buttons exist; index 0 is the invite button.
        app.waitUntil { app.homeButtons().fetchSemanticsNodes().size == 2 }
        app.homeButtons()[0].performClick()
        app.waitFor("/invite/")
        // Exactly one invite exists after the click, so its key gives the URL that the app must
        // share and copy.
        val url = app.backend.invites.keys.single().let { "${app.backend.apiUrl}/invite/$it" }
        // The URL dialog's buttons: copy, share (a full-width row), then close
        app.dialogButtons()[1].performClick()
        val chooser = shadowOf(app.activity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent, whose text must be the invite URL.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT))
        app.dialogButtons()[0].performClick()
        app.waitFor("Скопировано")
        val clipboard = app.context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun contactTitlesFallBackFromOwnNameToPeerNameEmailAndInviterId() {
        me = app.signedIn("me@x.org")
        val ann = contact("ann@x.org", "Ann")
        // Sets the owner's own name for Ann, which must win over her name. The titles expected are
        // the own name "Annie", the peer names "Bob", the email for carl, and "pub-dan" for the
        // user with neither.
        app.backend.contacts.getValue(me.id)[ann.id] = "Annie"
        contact("bob@x.org", "Bob")
        contact("carl@x.org", null)
        contact(null, "dan")
        home("Annie", "Bob", "carl@x.org", "pub-dan")
        app.compose.onNodeWithText("Ann").assertDoesNotExist()
    }

    @Test
    fun renameSendsTrimmedNameAndEmptyAsNull() {
        me = app.signedIn("me@x.org")
        val peer = contact("peer@x.org", "Peer")
        home("Peer")
        // Two passes. A padded name is stored trimmed and shown. Then an all-space name is stored
        // as null and the title falls back to the peer's name.
        for ((typed, title) in listOf("  Best friend " to "Best friend", "   " to "Peer")) {
            // The row to long-press carries the title left by the previous pass.
            app.compose.onNodeWithText(if (title == "Peer") "Best friend" else "Peer").performTouchInput { longClick() }
            app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(typed)
            // Index 1 is the rename dialog's confirm button.
            app.dialogButtons()[1].performClick()
            app.waitFor(title)
            assertEquals(typed.trim().ifEmpty { null }, app.backend.contacts.getValue(me.id)[peer.id])
        }
    }

    @Test
    fun historyListsCallsWithThePeerAndBackReturns() {
        me = app.signedIn("me@x.org")
        val peer = contact("peer@x.org", "Peer")
        contact("quiet@x.org", "Quiet")
        // Seeds history: an incoming call from the peer that ended unanswered, then an outgoing
        // call accepted 65 seconds before it ended, shown as 1:05.
        app.backend.end(Backend.Call("c1", peer.id, me.id, 0), null, "timeout")
        val talk = Backend.Call("c2", me.id, peer.id, 0).apply { acceptedAt = Instant.now().minusSeconds(65) }
        app.backend.end(talk, me.id, "hangup")
        home("Peer")
        // Each contact row has a "История" button, taken here in list order: index 0 for Peer,
        // index 1 for Quiet.
        app.compose.onAllNodes(hasText("История"))[0].performClick()
        app.waitFor("История: Peer")
        app.waitFor("Исходящий · Принят")
        app.compose.onNodeWithText("Длительность: 1:05").assertExists()
        app.compose.onNodeWithText("Входящий · Пропущен").assertExists()
        app.compose.onNodeWithText("Назад").performClick()
        app.waitFor("Quiet")
        app.compose.onAllNodes(hasText("История"))[1].performClick()
        app.waitFor("Нет записей")
        // Quiet's history is empty; in the backend every record names Peer and the first record
        // has no duration.
        assertTrue(app.backend.historyOf(me.id).all { it.peerUserId == peer.id })
        assertNull(app.backend.historyOf(me.id).first().durationSeconds)
    }
}
