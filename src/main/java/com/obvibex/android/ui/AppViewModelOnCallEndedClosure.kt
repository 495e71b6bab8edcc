/*
 * Tears down the active call when the end event matches its id: the WebRTC session is closed and
 * cleared before call state resets.
 */
package com.obvibex.android.ui

import android.util.Log
import kotlinx.coroutines.CoroutineScope

class AppViewModelOnCallEndedClosure(
    private val callId: String,
    private val model: AppViewModel,
    private val reason: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (callId != model.activeCallId) return
        Log.d(AppViewModel.TAG, "call ended $reason")
        model.webRtc?.close()
        model.webRtc = null
        model.resetCallState()
    }
}
