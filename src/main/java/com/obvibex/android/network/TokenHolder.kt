package com.obvibex.android.network

/** In-process cache of the current access and refresh tokens. */
object TokenHolder {
    /**
     * Volatile makes each write visible to reads on other threads.
     */
    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null
}
