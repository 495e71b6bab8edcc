package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope

/** Accepts the incoming call if it is still the one with this id. */
class AppViewModelSystemAnswerClosure(
    private val model: AppViewModel,
    private val callId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No incoming call, or one with another id: do nothing, so a late answer accepts nothing.
        val inc = model._incoming.value ?: return
        if (inc.callId != callId) return
        model.acceptIncomingCall(inc)
    }
}
