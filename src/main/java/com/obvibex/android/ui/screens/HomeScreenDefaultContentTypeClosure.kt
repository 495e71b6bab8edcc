package com.obvibex.android.ui.screens

/** Default content type for list items: none. */
object HomeScreenDefaultContentTypeClosure : (Any?) -> Nothing? {
    /**
     * Every item reports null, so all items count as one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
