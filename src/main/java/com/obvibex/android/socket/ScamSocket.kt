/*
 * Wraps one Socket.IO client for call signalling. connect() authenticates with the current access
 * token and registers logging and call-event handlers. Each incoming call event is parsed from its
 * first JSON argument and forwarded to the ScamSocketEvents callbacks. The emit methods send JSON
 * payloads and do nothing while no socket exists, so connect() must succeed first. disconnect()
 * clears the single socket held.
 */
package com.obvibex.android.socket

import android.util.Log
import com.obvibex.android.network.TokenHolder
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import org.json.JSONObject

class ScamSocket(
    private val events: ScamSocketEvents,
) {
    /**
     * Null before the first successful connect() and after disconnect(); every emit method is then
     * a no-op.
     */
    private var socket: Socket? = null

    /** Exposes the underlying socket. */
    fun raw() = socket

    fun connect() {
        // Without an access token nothing changes: the method returns before tearing down any
        // existing socket, so an old connection stays up.
        val token = TokenHolder.accessToken ?: return
        // Tears down any previous socket first so that repeated connect() calls do not leave two
        // connections delivering the same call events twice.
        disconnect()
        val opts = IO.Options().apply {
            // Путь по умолчанию /socket.io.
            path = "/socket.io"
            // The token travels in the handshake auth payload and is read once here, so a
            // refreshed token takes effect only on the next connect().
            auth = mapOf("token" to token)
            reconnection = true
            // forceNew builds a fresh manager instead of reusing a cached one for the same URL, so
            // the new auth map is the one sent.
            forceNew = true
        }
        val url = System.getProperty("scam.socket.url", "https://backend.example").trimEnd('/')
        socket = IO.socket(URI.create(url), opts).also { s ->
            s.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "socket connected")
            }
            s.on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "socket disconnected")
            }
            s.on(Socket.EVENT_CONNECT_ERROR) { args ->
                Log.w(TAG, "socket connect error: ${args.contentToString()}")
            }
            // Event names must match the server's exactly; each one maps to one parse method
            // below.
            s.on("call:incoming") { args -> parseIncoming(args) }
            s.on("call:accepted") { args -> parseAccepted(args) }
            s.on("call:ended") { args -> parseEnded(args) }
            s.on("call:signal:offer") { args -> parseSignalOffer(args) }
            s.on("call:signal:answer") { args -> parseSignalAnswer(args) }
            s.on("call:signal:candidate") { args -> parseSignalCandidate(args) }
            // Handlers are registered before connecting so events arriving right after the
            // handshake are not missed.
            s.connect()
        }
    }

    /**
     * Closes the connection, then off() drops every listener so late events never reach events;
     * does nothing when no socket exists.
     */
    fun disconnect() {
        socket?.disconnect()
        socket?.off()
        socket = null
    }

    /** [ack] вызывается с ответом сервера. */
    fun emitCallStart(targetUserId: String, ack: (JSONObject) -> Unit) {
        val s = socket ?: return
        s.emit("call:start", JSONObject().put("targetUserId", targetUserId), Ack { args ->
            val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
            // Exceptions from the caller's callback are logged instead of propagating into the
            // socket library's ack dispatch.
            runCatching { ack(payload) }.onFailure { e -> Log.e(TAG, "call:start ack", e) }
        })
    }

    fun emitCallAccept(callId: String, ack: ((JSONObject) -> Unit)? = null) {
        val s = socket ?: return
        val payload = JSONObject().put("callId", callId)
        // Without a callback the event is emitted with no Ack attached.
        if (ack != null) {
            s.emit("call:accept", payload, Ack { args ->
                val o = args.firstOrNull() as? JSONObject ?: JSONObject()
                runCatching { ack(o) }.onFailure { e -> Log.e(TAG, "call:accept ack", e) }
            })
        } else {
            s.emit("call:accept", payload)
        }
    }

    /**
     * Reject, cancel and hangup are fire-and-forget and silently dropped when no socket exists.
     */
    fun emitCallReject(callId: String) {
        socket?.emit("call:reject", JSONObject().put("callId", callId))
    }

    fun emitCallCancel(callId: String) {
        socket?.emit("call:cancel", JSONObject().put("callId", callId))
    }

    fun emitCallHangup(callId: String) {
        socket?.emit("call:hangup", JSONObject().put("callId", callId))
    }

    fun emitOffer(callId: String, sdp: String) {
        socket?.emit("call:signal:offer", JSONObject().put("callId", callId).put("sdp", sdp))
    }

    fun emitAnswer(callId: String, sdp: String) {
        socket?.emit("call:signal:answer", JSONObject().put("callId", callId).put("sdp", sdp))
    }

    fun emitCandidate(callId: String, sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        val o = JSONObject()
            .put("callId", callId)
            .put("candidate", candidate)
        // A null sdpMid is omitted rather than sent; parseSignalCandidate treats a missing key the
        // same as JSON null.
        sdpMid?.let { o.put("sdpMid", it) }
        o.put("sdpMLineIndex", sdpMLineIndex)
        socket?.emit("call:signal:candidate", o)
    }

    private fun parseIncoming(args: Array<out Any?>) {
        try {
            // A missing or non-object first argument is ignored without logging; missing required
            // keys throw JSONException, caught below.
            val o = args.firstOrNull() as? JSONObject ?: return
            events.onIncomingCall(
                callId = o.getString("callId"),
                callerUserId = o.getString("callerUserId"),
                callerDisplayName = o.takeIf { !it.isNull("callerDisplayName") }?.getString("callerDisplayName"),
                expiresAt = o.getLong("expiresAt"),
            )
        } catch (e: Exception) {
            // Parse failures are logged and swallowed so one malformed event does not escape the
            // listener.
            Log.e(TAG, "call:incoming", e)
        }
    }

    private fun parseAccepted(args: Array<out Any?>) {
        try {
            val o = args.firstOrNull() as? JSONObject ?: return
            events.onCallAccepted(o.getString("callId"))
        } catch (e: Exception) {
            Log.e(TAG, "call:accepted", e)
        }
    }

    private fun parseEnded(args: Array<out Any?>) {
        try {
            val o = args.firstOrNull() as? JSONObject ?: return
            // An absent or null reason is reported as "unknown", so onCallEnded always receives a
            // non-null reason.
            events.onCallEnded(o.getString("callId"), if (o.isNull("reason")) "unknown" else o.getString("reason"))
        } catch (e: Exception) {
            Log.e(TAG, "call:ended", e)
        }
    }

    private fun parseSignalOffer(args: Array<out Any?>) {
        try {
            val o = args.firstOrNull() as? JSONObject ?: return
            events.onSignalOffer(o.getString("callId"), o.getString("sdp"))
        } catch (e: Exception) {
            Log.e(TAG, "offer", e)
        }
    }

    private fun parseSignalAnswer(args: Array<out Any?>) {
        try {
            val o = args.firstOrNull() as? JSONObject ?: return
            events.onSignalAnswer(o.getString("callId"), o.getString("sdp"))
        } catch (e: Exception) {
            Log.e(TAG, "answer", e)
        }
    }

    private fun parseSignalCandidate(args: Array<out Any?>) {
        try {
            val o = args.firstOrNull() as? JSONObject ?: return
            events.onSignalCandidate(
                callId = o.getString("callId"),
                candidate = o.getString("candidate"),
                sdpMid = o.takeIf { !it.isNull("sdpMid") }?.getString("sdpMid"),
                sdpMLineIndex = o.optInt("sdpMLineIndex", 0),
            )
        } catch (e: Exception) {
            Log.e(TAG, "candidate", e)
        }
    }

    companion object {
        private const val TAG = "ScamSocket"
    }
}
