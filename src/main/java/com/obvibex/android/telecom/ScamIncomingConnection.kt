package com.obvibex.android.telecom

import android.net.Uri
import android.telecom.Connection
import android.telecom.TelecomManager

internal class ScamIncomingConnection(
    private val callId: String,
    private val callerLabel: String,
) : Connection() {

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        setInitializing()
        setAddress(Uri.fromParts("sip", callId, null), TelecomManager.PRESENTATION_ALLOWED)
        setCallerDisplayName(callerLabel, TelecomManager.PRESENTATION_ALLOWED)
        setInitialized()
        setRinging()
    }

    override fun onAnswer() {
        CallTelecomBridge.onSystemAnswer?.invoke(callId)
        super.onAnswer()
    }

    override fun onReject() {
        CallTelecomBridge.onSystemReject?.invoke(callId)
        super.onReject()
    }

    override fun onDisconnect() {
        CallTelecomBridge.unregisterConnection(callId)
        super.onDisconnect()
    }
}
