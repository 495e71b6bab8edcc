/*
 * Suspending function object that shows a snackbar with a fixed message on the given
 * SnackbarHostState, usable wherever a suspend (CoroutineScope) -> Unit is expected.
 */
package com.obvibex.android.ui.screens

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

/** Shows the "copied" snackbar. */
internal class HomeScreenCopiedSnackbarClosure(
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so the calling
        // coroutine waits that long.
        snackbar.showSnackbar(
            message = "\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e",
        )
    }
}
