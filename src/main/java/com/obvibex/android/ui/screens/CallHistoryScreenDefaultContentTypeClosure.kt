package com.obvibex.android.ui.screens

/** Content type used for every call history item: always null. */
object CallHistoryScreenDefaultContentTypeClosure : (Any?) -> Any? {
    /**
     * Every row reports the same type, so any row can reuse another's slot.
     */
    override fun invoke(item: Any?): Any? = null
}
