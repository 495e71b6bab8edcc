/*
 * Handles the acknowledgement of accepting an incoming call, publishing a non-empty error and
 * resetting call state.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class AppViewModelAcceptIncomingCallClosure(
    private val ack: JSONObject,
    private val model: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty error value counts as success.
        if (ack.has("error") && ack.optString("error").isNotEmpty()) {
            model._error.value = ack.optString("error")
            model.resetCallState()
        }
    }
}
