/*
 * Callbacks ScamSocket invokes after parsing server call events; nullable parameters are null when
 * the payload omits the key or sets it to null.
 */
package com.obvibex.android.socket

interface ScamSocketEvents {
    fun onIncomingCall(callId: String, callerUserId: String, callerDisplayName: String?, expiresAt: Long)
    fun onCallAccepted(callId: String)
    fun onCallEnded(callId: String, reason: String)
    fun onSignalOffer(callId: String, sdp: String)
    fun onSignalAnswer(callId: String, sdp: String)
    fun onSignalCandidate(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int)
}
