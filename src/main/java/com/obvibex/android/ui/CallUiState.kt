/*
 * Call screen states: no call, ringing, or in a call. Both active states carry a call id and peer
 * title.
 */
package com.obvibex.android.ui

sealed class CallUiState {
    data object Idle : CallUiState()
    data class Ringing(
        val callId: String,
        val peerTitle: String,
    ) : CallUiState()

    data class InCall(
        val callId: String,
        val peerTitle: String,
    ) : CallUiState()
}
