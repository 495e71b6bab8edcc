/*
 * Holds one url string as an immutable data class value.
 */
package com.obvibex.android.network

data class InviteCreateResponse(
    val url: String,
)
