package com.obvibex.android.ui.screens

import com.obvibex.android.ui.ContactUi

/** Maps a list index to the content type of the item at that index. */
class HomeScreenContactContentTypeClosure(
    private val contentType: (ContactUi) -> Any?,
    private val items: List<ContactUi>,
) : (Int) -> Any? {

    /**
     * Adapts the item-based contentType lambda to the index form the lazy list calls.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
