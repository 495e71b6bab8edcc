/*
 * Pairs an access token with its refresh token, as saveTokens takes them.
 */
package com.obvibex.android.network

data class TokenResponse(
    val access: String,
    val refresh: String,
)
