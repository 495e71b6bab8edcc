/*
 * Represents one self-managed incoming call whose constructor takes it straight to ringing, and
 * which passes system answer, reject and disconnect actions to CallTelecomBridge's callbacks by
 * call id.
 */
package com.obvibex.android.telecom

import android.net.Uri
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager

internal class ScamIncomingConnection(
    private val callId: String,
    private val callerLabel: String,
) : Connection() {

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        setInitializing()
        // The call id serves as the address, under the sip scheme that the phone account declares.
        setAddress(Uri.fromParts("sip", callId, null), TelecomManager.PRESENTATION_ALLOWED)
        setCallerDisplayName(callerLabel, TelecomManager.PRESENTATION_ALLOWED)
        setInitialized()
        setRinging()
    }

    override fun onAnswer() {
        // Answering does not change the state here; the call becomes active through
        // CallTelecomBridge.activateConnection.
        CallTelecomBridge.onSystemAnswer?.invoke(callId)
        super.onAnswer()
    }

    override fun onReject() {
        CallTelecomBridge.onSystemReject?.invoke(callId)
        // Rejecting ends the connection with cause REJECTED, while onDisconnect uses LOCAL.
        CallTelecomBridge.disconnectCall(callId, DisconnectCause.REJECTED)
        super.onReject()
    }

    override fun onDisconnect() {
        CallTelecomBridge.onSystemDisconnect?.invoke(callId)
        CallTelecomBridge.disconnectCall(callId, DisconnectCause.LOCAL)
        CallTelecomBridge.unregisterConnection(callId)
        super.onDisconnect()
    }
}
