package com.obvibex.android.ui.screens

/** Content type used for every call history item: always null. */
object CallHistoryScreenCallHistoryScreenLambdaLambdaLambdaInlinedItemsDefaultClosure13x12x11x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
