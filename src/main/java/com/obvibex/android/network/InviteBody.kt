/*
 * Invite fields, each optional and null when omitted.
 */
package com.obvibex.android.network

data class InviteBody(
    val payload: String? = null,
    val inviter: String? = null,
    val token: String? = null,
)
