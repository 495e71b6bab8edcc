/*
 * Wraps the call history entries under the JSON key items.
 */
package com.obvibex.android.network

data class CallHistoryResponse(
    val items: List<CallHistoryItemDto>,
)
