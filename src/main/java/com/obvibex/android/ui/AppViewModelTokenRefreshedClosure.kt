/*
 * Replaces the socket connection after a token refresh by disconnecting the existing one under
 * socketLock, then calling startSocketIfNeeded outside the lock.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope

/** Reconnects the socket when no call is active or incoming. */
class AppViewModelTokenRefreshedClosure(
    private val model: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (model._callUi.value !is CallUiState.Idle) return
        if (model._incoming.value != null) return
        synchronized(model.socketLock) {
            // With no socket, it returns without starting one.
            val sock = model.socket ?: return
            sock.disconnect()
            model.socket = null
        }
        model.startSocketIfNeeded()
    }
}
