/*
 * Turns an incoming-call push into pending incoming-call state only when the model is idle with
 * nothing pending, then passes it to notifyIncomingToTelecom and starts the socket if needed.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope

class AppViewModelHandleActivityIncomingPushIntentClosure(
    private val expiresAt: Long,
    private val model: AppViewModel,
    private val callId: String,
    private val callerUserId: String,
    private val callerDisplayName: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Drops pushes more than two seconds past their expiry: with expiresAt 10000, the push is
        // accepted at 12000 but not at 12001.
        if (System.currentTimeMillis() > expiresAt + 2000) return
        if (model._callUi.value !is CallUiState.Idle) return
        if (model._incoming.value?.callId == callId) return
        if (model._incoming.value != null) return
        val inc = IncomingCallUi(
            callId = callId,
            callerUserId = callerUserId,
            callerDisplayName = callerDisplayName,
            expiresAt = expiresAt,
        )
        model._incoming.value = inc
        model.notifyIncomingToTelecom(inc)
        model.startSocketIfNeeded()
    }
}
