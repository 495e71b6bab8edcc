/*
 * Holds a contact's peer user id with the title to display.
 */
package com.obvibex.android.ui

data class ContactUi(
    val peerUserId: String,
    val title: String,
)
