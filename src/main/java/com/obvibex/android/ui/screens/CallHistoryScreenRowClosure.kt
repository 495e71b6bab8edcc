package com.obvibex.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvibex.android.network.CallHistoryItemDto

/**
 * Renders the call history row for the item at the given index.
 */
class CallHistoryScreenRowClosure(
    private val items: List<Any?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list must hold only CallHistoryItemDto; any other item throws ClassCastException
        // here.
        val dto = items[index] as CallHistoryItemDto
        CallHistoryRow(dto)
    }
}
