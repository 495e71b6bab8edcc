package com.obvibex.android.ui.screens

/** Maps an item index to the content type of the item at that position. */
class CallHistoryScreenRowContentTypeClosure(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
