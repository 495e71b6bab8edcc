/*
 * Request body carrying an optional contact display name, null by default.
 */
package com.obvibex.android.network

data class ContactDisplayNameBody(
    val displayName: String? = null,
)
