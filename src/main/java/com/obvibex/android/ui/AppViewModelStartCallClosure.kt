/*
 * Applies a call:start acknowledgement to the view model. It clears the busy flag first, then
 * reports any error. On success it records an outgoing call and moves the call screen to Ringing.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Handles the server's acknowledgement of a started call. */
internal class AppViewModelStartCallClosure(
    private val model: AppViewModel,
    private val ack: JSONObject,
    private val peerTitle: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model._busy.value = false
        // A non-empty error field wins even when ok is true.
        if (ack.has("error") && ack.optString("error").isNotEmpty()) {
            model._error.value = ack.optString("error")
            return
        }
        // A missing ok counts as failure, so an empty object reports "call:start failed".
        if (!ack.optBoolean("ok", false)) {
            model._error.value = ack.optString("error", "call:start failed")
            return
        }
        // getString throws if ok is true but callId is absent.
        val newCallId = ack.getString("callId")
        model.activeCallId = newCallId
        model.activePeerTitle = peerTitle
        model.isInitiator = true
        model._callUi.value = CallUiState.Ringing(newCallId, peerTitle)
    }
}
