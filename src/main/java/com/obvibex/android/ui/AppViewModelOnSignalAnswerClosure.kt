/*
 * Applies the remote SDP answer to the WebRTC session of the active call, only on the initiating
 * side.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope

class AppViewModelOnSignalAnswerClosure(
    private val callId: String,
    private val model: AppViewModel,
    private val sdp: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (callId != model.activeCallId) return
        if (model.isInitiator) model.webRtc?.handleRemoteAnswer(sdp)
    }
}
