/*
 * Forwards a remote ICE candidate to the active call's WebRTC session; candidates for other call
 * ids, or arriving while no session exists, are dropped.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope

class AppViewModelOnSignalCandidateClosure(
    private val callId: String,
    private val model: AppViewModel,
    private val sdpMid: String?,
    private val sdpMLineIndex: Int,
    private val candidate: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (callId != model.activeCallId) return
        model.webRtc?.handleRemoteCandidate(sdpMid, sdpMLineIndex, candidate)
    }
}
