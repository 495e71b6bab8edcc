package com.obvibex.android.ui.screens

import com.obvibex.android.ui.ContactUi

/** Maps a list index to the key of the item at that index. */
class HomeScreenContactKeyClosure(
    private val key: (ContactUi) -> Any,
    private val items: List<ContactUi>,
) : (Int) -> Any {

    /**
     * Keys must be unique across items, as lazy lists reject duplicates.
     */
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
