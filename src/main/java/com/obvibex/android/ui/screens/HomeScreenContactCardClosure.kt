/*
 * Renders one contact of a lazy list as a card, reading the contact from the items list given at
 * construction by the index passed on each call. A tap on the title hands that contact to dial,
 * together with the context, view model, microphone launcher and pendingDial state. A long press
 * or the history button only writes the contact into renameTarget or historyContact, so any dialog
 * or screen comes from code that observes those states.
 */
package com.obvibex.android.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvibex.android.ui.AppViewModel
import com.obvibex.android.ui.ContactUi

/** Contact card: tap dials, long press renames, the button opens the history. */
class HomeScreenContactCardClosure(
    private val items: List<ContactUi>,
    private val context: Context,
    private val vm: AppViewModel,
    private val micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val renameTarget: MutableState<ContactUi?>,
    private val pendingDial: MutableState<ContactUi?>,
    private val historyContact: MutableState<ContactUi?>,
) {

    /**
     * Being an operator, an instance is called like a function with the item scope and index; the
     * index must lie within items, or the lookup below throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Read once per composition, so every click lambda below captures this same contact.
        val row = items[index]
        Card(Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all width the button leaves, so the button keeps its
                // natural size at the row's end; combinedClickable comes before padding, so the
                // 12dp padding is inside the touch area.
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .weight(1f)
                        .combinedClickable(
                            onClick = {
                                dial(
                                    context = context,
                                    vm = vm,
                                    requestMic = micLauncher,
                                    selectedContact = pendingDial,
                                    contact = row,
                                )
                            },
                            onLongClick = { renameTarget.value = row },
                        )
                        .padding(12.dp),
                )
                // Setting the state is the whole action; tapping the same contact again writes an
                // equal value.
                TextButton(
                    onClick = { historyContact.value = row },
                ) {
                    HistoryButtonLabel()
                }
            }
        }
    }
}
