package com.obvibex.android.ui.screens

/** Maps an item index to the key of the item at that position. */
class CallHistoryScreenRowKeyClosure(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Lazy lists reject duplicate keys, so key must differ for every item.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
