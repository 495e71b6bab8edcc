/*
 * Drives calls end to end between the app and a second Socket.IO client, ScamApp.Peer, on the same
 * backend. It covers ringing, accept, offer/answer/candidate signalling, hangup, cancel, reject,
 * ack errors and incoming calls reported to Telecom. The @Before step grants RECORD_AUDIO, signs
 * in, makes the two users contacts and waits for the app's socket to connect, so each test starts
 * on the home screen with a live socket. Peer.next takes the earliest unconsumed event of a given
 * name. WebRTC internals are read by reflection on WebRtcCallSession's private fields.
 */
package com.obvibex.android

import android.Manifest
import android.content.Intent
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obvibex.android.call.CallForegroundService
import com.obvibex.android.ui.CallUiState
import com.obvibex.android.webrtc.WebRtcCallSession
import com.obvibex.backend.Backend
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule
    val app = ScamApp()

    private lateinit var me: Backend.User
    private lateinit var peer: ScamApp.Peer
    /**
     * A minimal SDP body the peer sends as its answer or offer; the tests only need the session to
     * accept it as a remote description.
     */
    private val sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\n"

    @Before
    fun signedInWithPeer() {
        // Granted before launch, so every call in these tests runs with microphone permission
        // already held.
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        me = app.signedIn("me@x.org", "Me")
        val other = app.backend.userFor("peer@x.org", "Peer")
        app.backend.makeContacts(me.id, other.id)
        peer = app.Peer(other)
        app.launch()
        app.waitFor("Peer")
        // Without a connected socket startCall fails with "Сокет не подключён", as
        // callGuardsAndAckErrors shows, so dialing waits for the connection.
        app.waitUntil { app.vm().socket?.raw()?.connected() == true }
    }

    /**
     * Reads a private field by name through reflection; the cast to T throws ClassCastException if
     * the field holds another type.
     */
    private inline fun <reified T> WebRtcCallSession.field(name: String) =
        WebRtcCallSession::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * Null until the view model has a WebRtcCallSession and that session's "pc" field is set.
     */
    private fun peerConnection(): PeerConnection? = app.vm().webRtc?.field("pc")

    /**
     * Tapping the contact row places the call; the peer's "call:incoming" event carries the
     * server's call id, which later events must echo.
     */
    private fun dial(): String {
        app.compose.onNodeWithText("Peer").performClick()
        return peer.next("incoming").getString("callId")
    }

    /**
     * The hangup control is found as a button beside the "Разговор: Peer" title rather than by its
     * own text.
     */
    private fun hangupButton() = app.compose.onNode(
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnySibling(hasText("Разговор: Peer")),
    )

    @Test
    fun outgoingCallRingsConnectsCarriesSignallingAndHangsUp() {
        val callId = dial()
        // Until the peer accepts, the view model stays in Ringing with the call id and the peer's
        // name.
        app.waitUntil { app.vm().callUi.value == CallUiState.Ringing(callId, "Peer") }
        peer.emit("accept", "callId" to callId)
        app.waitFor("Разговор: Peer")
        // The shadow only records the start intent, so the service is built from that intent and
        // given onStartCommand to read its foreground notification.
        val started = shadowOf(app.context).nextStartedService
        assertEquals(CallForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Звонок SCAM", notification.extras.getString("android.title"))
        assertEquals("Идёт разговор", notification.extras.getString("android.text"))
        // The caller creates the offer, and its first ICE candidate has sdpMid "0".
        assertTrue(peer.next("signal:offer").getString("sdp").startsWith("v=0"))
        assertEquals("0", peer.next("signal:candidate").getString("sdpMid"))
        peer.emit("signal:answer", "callId" to callId, "sdp" to sdp)
        peer.emit("signal:candidate", "callId" to callId, "candidate" to "candidate:2 1 udp 1 127.0.0.1 9 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0)
        // Both the answer and exactly one remote candidate must have reached the PeerConnection
        // before hangup, proving the peer's signalling gets into the session.
        app.waitUntil { peerConnection()?.remoteDescription?.type == SessionDescription.Type.ANSWER && peerConnection()?.remoteCandidates?.size == 1 }
        val session = app.vm().webRtc!!
        val pc = peerConnection()!!
        hangupButton().performClick()
        assertEquals("hangup", peer.next("ended").getString("reason"))
        // Closing the session shuts its executor down; awaiting termination ensures disposal has
        // finished before pc.disposed is checked.
        assertTrue(session.field<ExecutorService>("executor").awaitTermination(10, TimeUnit.SECONDS))
        assertTrue(pc.disposed)
        // A late candidate or a second close() reaches the closed session without an exception
        session.handleRemoteCandidate("0", 0, "candidate:3 1 udp 1 127.0.0.1 9 typ host")
        session.close()
        app.waitUntil { app.vm().callUi.value == CallUiState.Idle }
        app.compose.onNodeWithText("Разговор: Peer").assertDoesNotExist()
        // Ending the call must also stop CallForegroundService.
        assertEquals(CallForegroundService::class.java.name, shadowOf(app.context).nextStoppedService.component!!.className)
    }

    @Test
    fun ringingCallIsCancelledAndAcceptedCallEndsWhenPeerHangsUp() {
        dial()
        // While ringing, the outgoing dialog has a single button, which cancels the call.
        app.waitUntil { app.dialogButtons().fetchSemanticsNodes().size == 1 }
        app.dialogButtons()[0].performClick()
        // A call cancelled before accept is reported to the peer as "cancelled".
        assertEquals("cancelled", peer.next("ended").getString("reason"))
        app.waitUntil { app.vm().callUi.value == CallUiState.Idle }
        val callId = dial()
        peer.emit("accept", "callId" to callId)
        app.waitFor("Разговор: Peer")
        peer.emit("hangup", "callId" to callId)
        app.waitUntil { app.vm().callUi.value == CallUiState.Idle }
        // For these two calls the history holds, in call order, "missed" for the cancelled ring
        // and "accepted" for the call the peer hung up.
        assertEquals(listOf("missed", "accepted"), app.backend.historyOf(me.id).map { it.outcome })
    }

    @Test
    fun clearedViewModelClosesTheSocketAndTheCall() {
        val callId = dial()
        peer.emit("accept", "callId" to callId)
        app.waitUntil { peerConnection() != null }
        val pc = peerConnection()!!
        val socket = app.vm().socket!!.raw()!!
        // Clearing the ViewModelStore runs onCleared, which must both disconnect the socket and
        // dispose the peer connection.
        app.activity().viewModelStore.clear()
        app.waitUntil { !socket.connected() && pc.disposed }
    }

    @Test
    fun callGuardsAndAckErrors() {
        val vm = app.vm()
        // An unknown target id gets the server's "unknown user" error.
        vm.startCall("nobody", "Nobody")
        app.waitFor("unknown user")
        val callId = dial()
        app.waitUntil { vm.callUi.value is CallUiState.Ringing }
        // A second call while one is ringing is refused locally with "Уже есть активный вызов".
        vm.startCall(peer.user.id, "Peer")
        app.waitFor("Уже есть активный вызов")
        vm.onCallAccepted("stale")
        vm.onCallEnded("stale", "hangup")
        // Lets any handling of the stale accepted/ended events for another call id run; the
        // ringing state must be untouched.
        app.compose.waitForIdle()
        assertEquals(CallUiState.Ringing(callId, "Peer"), vm.callUi.value)
        vm.cancelOutgoing()
        // With the socket stopped, the next startCall must fail with "Сокет не подключён" instead
        // of emitting.
        vm.stopSocket()
        vm.startCall(peer.user.id, "Peer")
        app.waitFor("Сокет не подключён")
    }

    /** The peer calls; the incoming dialog shows and the call is reported to Telecom, whose connection the system builds. */
    private fun incoming(): Pair<String, Connection> {
        // The peer's call:start with the app user as target makes the server deliver an incoming
        // call to the app.
        peer.socket.emit("call:start", org.json.JSONObject().put("targetUserId", me.id))
        val callId = app.vm().let { vm -> app.waitUntil { vm.incoming.value != null }; vm.incoming.value!!.callId }
        app.compose.onNode(hasText("Peer") and hasAnyAncestor(isDialog())).assertExists()
        val telecom = shadowOf(app.context.getSystemService(TelecomManager::class.java)!!)
        // The connection comes from the shadow TelecomManager's last reported incoming call, so
        // the tests can act on it as the system UI would.
        return callId to telecom.allowIncomingCall(telecom.lastIncomingCall)!!
    }

    @Test
    fun incomingCallAcceptedAnswersTheOfferThatCameFirst() {
        val (callId, connection) = incoming()
        app.waitUntil { app.dialogButtons().fetchSemanticsNodes().size == 2 }
        // Accept is the second of the two incoming-call dialog buttons.
        app.dialogButtons()[1].performClick()
        // The offer is handed to the view model directly; the accept flow must answer it with
        // "signal:answer" to the peer, as asserted below.
        app.vm().onSignalOffer(callId, sdp)
        app.waitFor("Разговор: Peer")
        assertEquals(callId, peer.next("accepted").getString("callId"))
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertTrue(peer.next("signal:answer").getString("sdp").startsWith("v=0"))
        // A candidate with no sdpMid must reach the PeerConnection with sdpMid null, placed by
        // sdpMLineIndex alone.
        peer.emit("signal:candidate", "callId" to callId, "candidate" to "candidate:2 1 udp 1 127.0.0.1 9 typ host", "sdpMLineIndex" to 0)
        app.waitUntil { peerConnection()?.remoteCandidates?.singleOrNull()?.let { it.sdpMid == null } == true }
    }

    @Test
    fun incomingCallRejectedInTheDialog() {
        val (_, connection) = incoming()
        app.waitUntil { app.dialogButtons().fetchSemanticsNodes().size == 2 }
        // Reject is the first of the two dialog buttons; the Telecom connection must end up
        // disconnected as well.
        app.dialogButtons()[0].performClick()
        assertEquals("rejected", peer.next("ended").getString("reason"))
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        // After rejecting, the dialog closes and the contact list is still shown.
        app.compose.onNodeWithText("Peer").assertExists()
    }

    @Test
    fun systemCallUiAnswersAndRejects() {
        val (_, first) = incoming()
        // Telecom callbacks take the same paths as the dialog: onReject sends "rejected", onAnswer
        // accepts, and onDisconnect hangs up.
        first.onReject()
        assertEquals("rejected", peer.next("ended").getString("reason"))
        assertEquals(Connection.STATE_DISCONNECTED, first.state)
        // incoming() waits for a non-null incoming value, so the first call must be cleared before
        // the second one starts.
        app.waitUntil { app.vm().incoming.value == null }
        val (second, connection) = incoming()
        connection.onAnswer()
        assertEquals(second, peer.next("accepted").getString("callId"))
        app.waitFor("Разговор: Peer")
        connection.onDisconnect()
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        assertEquals("hangup", peer.next("ended").getString("reason"))
        app.waitUntil { app.vm().callUi.value == CallUiState.Idle }
    }

    @Test
    fun incomingCallAckErrorResetsTheCall() {
        val (callId, _) = incoming()
        // The peer cancels on the server first, so the later accept gets a "call not found" ack
        // error.
        peer.emit("cancel", "callId" to callId)
        app.waitUntil { app.backend.calls.getValue(callId).ended }
        app.vm().acceptIncomingCall(app.vm().incoming.value!!)
        app.waitFor("call not found")
        // An ack error must return the view model to Idle with no active call id.
        assertEquals(CallUiState.Idle, app.vm().callUi.value)
        assertEquals(null, app.vm().activeCallId)
    }
}
