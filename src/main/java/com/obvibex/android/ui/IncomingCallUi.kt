/*
 * Describes an incoming call: its id, caller id, optional caller name and expiry.
 */
package com.obvibex.android.ui

data class IncomingCallUi(
    val callId: String,
    val callerUserId: String,
    val callerDisplayName: String?,
    val expiresAt: Long,
)
