/*
 * Keeps a lock-guarded map from call id to its telecom Connection so app code can activate or end
 * a system call by id, and passes system answer, reject and disconnect events back to the app
 * through three volatile callbacks. An activation request for an id with no registered connection
 * is remembered and applied when registerConnection later adds that id, so the two calls can come
 * in either order. Both disconnectCall and unregisterConnection drop the id from the pending set
 * and from the map.
 */
package com.obvibex.android.telecom

import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log

object CallTelecomBridge {

    private const val TAG = "CallTelecomBridge"
    private val lock = Any()
    private val connections = mutableMapOf<String, Connection>()

    // Call ids whose activation was requested before their connection was registered
    private val pendingActivate = mutableSetOf<String>()

    @Volatile
    var onSystemAnswer: ((callId: String) -> Unit)? = null

    @Volatile
    var onSystemReject: ((callId: String) -> Unit)? = null

    @Volatile
    var onSystemDisconnect: ((callId: String) -> Unit)? = null

    fun clearListeners() {
        onSystemAnswer = null
        onSystemReject = null
        onSystemDisconnect = null
    }

    fun registerConnection(callId: String, c: Connection) {
        synchronized(lock) {
            connections[callId] = c
            // The pending request is removed and applied while the lock is still held, so it runs
            // at most once.
            if (pendingActivate.remove(callId)) {
                activateConnectionLocked(c)
            }
        }
    }

    fun unregisterConnection(callId: String) {
        synchronized(lock) {
            connections.remove(callId)
            pendingActivate.remove(callId)
        }
    }

    fun activateConnection(callId: String) {
        synchronized(lock) {
            val c = connections[callId]
            if (c == null) {
                pendingActivate.add(callId)
                return
            }
            activateConnectionLocked(c)
        }
    }

    private fun activateConnectionLocked(c: Connection) {
        try {
            when (c.state) {
                // DIALING passes this filter, but markAsActiveOrAnswered only acts on RINGING and
                // NEW, so a dialing connection stays as it is.
                Connection.STATE_RINGING, Connection.STATE_NEW, Connection.STATE_DIALING -> {
                    markAsActiveOrAnswered(c)
                }
                else -> {}
            }
        } catch (e: Exception) {
            Log.w(TAG, "activateConnectionLocked", e)
        }
    }

    private fun markAsActiveOrAnswered(c: Connection) {
        when (c.state) {
            Connection.STATE_RINGING, Connection.STATE_NEW -> c.setActive()
        }
    }

    fun disconnectCall(callId: String, causeCode: Int) {
        synchronized(lock) {
            pendingActivate.remove(callId)
            // An unknown id returns here, after any pending activation for it has already been
            // cleared.
            val c = connections[callId] ?: return
            try {
                c.setDisconnected(DisconnectCause(causeCode))
                c.destroy()
            } catch (e: Exception) {
                Log.w(TAG, "disconnectCall", e)
            }
            // The entry is removed even when setDisconnected or destroy threw.
            connections.remove(callId)
        }
    }
}
