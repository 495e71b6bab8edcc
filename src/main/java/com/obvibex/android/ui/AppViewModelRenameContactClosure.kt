/*
 * Renames a contact on the server, then reloads the contacts so the new name shows. Any failure
 * goes to the view model's error state instead of escaping the coroutine.
 */
package com.obvibex.android.ui

import com.obvibex.android.network.ContactDisplayNameBody
import kotlinx.coroutines.CoroutineScope

/** Sends the trimmed display name for a contact; an empty name is sent as null. */
internal class AppViewModelRenameContactClosure(
    private val displayName: String,
    private val model: AppViewModel,
    private val peerUserId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val trimmed = displayName.trim()
            model.api.updateContactDisplayName(
                peerUserId,
                ContactDisplayNameBody(
                    displayName = if (trimmed.isEmpty()) null else trimmed,
                ),
            )
            // This runs only after the update returns, so a failed update skips the reload.
            model.loadContacts()
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message.
            model._error.value = e.message ?: e.toString()
        }
    }
}
