/*
 * A single replaceable callback run by notifyRefresh; nothing happens when none is set.
 */
package com.obvibex.android.network

object TokenRefreshedNotifier {
    @Volatile
    var listener: (() -> Unit)? = null

    fun notifyRefresh() {
        listener?.invoke()
    }
}
