/*
 * Builds the Connection that telecom asks for after an incoming call is reported. It reads the
 * call id and caller label from the request extras and registers the result with
 * CallTelecomBridge, so app code can act on the call by id.
 */
package com.obvibex.android.telecom

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.util.Log

private const val TAG = "ScamConnectionSvc"

class ScamConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val extras = request?.extras ?: Bundle()
        val callId = extras.getString(CallTelecomExtras.CALL_ID)
        // Without an id the call could not be tracked, so telecom gets a failed connection
        // instead.
        if (callId.isNullOrEmpty()) {
            return Connection.createFailedConnection(
                DisconnectCause(DisconnectCause.ERROR, "missing call id"),
            )
        }
        // The label comes from a non-blank display name, then from the caller user id, then from
        // the fixed text.
        val callerLabel = extras.getString(CallTelecomExtras.CALLER_DISPLAY_NAME)?.takeIf { it.isNotBlank() }
            ?: extras.getString(CallTelecomExtras.CALLER_USER_ID)
            ?: "SCAM"
        val connection = ScamIncomingConnection(callId, callerLabel)
        CallTelecomBridge.registerConnection(callId, connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        Log.w(TAG, "onCreateIncomingConnectionFailed")
    }
}
