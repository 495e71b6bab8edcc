/*
 * Wraps the returned contact rows under the JSON key contacts.
 */
package com.obvibex.android.network

data class ContactsResponse(
    val contacts: List<ContactRowDto>,
)
