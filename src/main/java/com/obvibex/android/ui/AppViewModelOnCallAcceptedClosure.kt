/*
 * Moves the active call into the in-call state on acceptance, starts the call foreground service
 * and then WebRTC.
 */
package com.obvibex.android.ui

import android.util.Log
import com.obvibex.android.call.CallForegroundService
import kotlinx.coroutines.CoroutineScope

class AppViewModelOnCallAcceptedClosure(
    private val callId: String,
    private val model: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (callId != model.activeCallId) return
        model._callUi.value = CallUiState.InCall(callId, model.activePeerTitle)
        // A failure to start the service is only logged, so WebRTC setup still proceeds.
        try {
            CallForegroundService.start(model.getApplication())
        } catch (e: Exception) {
            Log.w(AppViewModel.TAG, "CallForegroundService", e)
        }
        model.maybeStartWebRtc()
    }
}
