/*
 * Request body pairing a Google ID token with an optional invite.
 */
package com.obvibex.android.network

data class GoogleAuthRequest(
    val idToken: String,
    val invite: InviteBody? = null,
)
