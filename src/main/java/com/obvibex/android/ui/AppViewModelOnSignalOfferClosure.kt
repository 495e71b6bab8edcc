/*
 * Handles a remote SDP offer on the non-initiating side of the active call, applying it to the
 * WebRTC session or keeping it until one exists.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope

class AppViewModelOnSignalOfferClosure(
    private val callId: String,
    private val model: AppViewModel,
    private val sdp: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (callId != model.activeCallId) return
        // Initiators ignore offers.
        if (model.isInitiator) return
        val session = model.webRtc
        if (session == null) {
            // Kept until the WebRTC session exists
            model.pendingRemoteOffer = sdp
        } else {
            session.handleRemoteOffer(sdp)
        }
    }
}
