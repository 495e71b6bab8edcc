/*
 * Holds one call history entry; durationSeconds may be null.
 */
package com.obvibex.android.network

data class CallHistoryItemDto(
    val id: String,
    val callId: String,
    val direction: String,
    val startedAt: String,
    val durationSeconds: Int?,
    val outcome: String,
)
