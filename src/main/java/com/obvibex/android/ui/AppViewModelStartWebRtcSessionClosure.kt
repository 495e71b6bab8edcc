/*
 * Passes the given message to the view model's error state and does nothing else.
 */
package com.obvibex.android.ui

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelStartWebRtcSessionClosure(
    private val model: AppViewModel,
    private val msg: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model._error.value = msg
    }
}
