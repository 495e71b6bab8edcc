/*
 * Renders the logged-in home screen: an invite button, the contact list and the call overlays, all
 * driven by view-model StateFlows collected with lifecycle awareness. User actions go straight
 * back to AppViewModel as method calls. The screen keeps only local UI selections: the call
 * waiting on the microphone permission, the contact whose history is open, and the contact being
 * renamed. Starting or accepting a call runs through a RECORD_AUDIO check that either calls the
 * view model at once or parks the target and launches the permission request, whose callback
 * resumes it. The incoming, rename and invite dialogs show while their state is non-null and close
 * when it is cleared.
 */
package com.obvibex.android.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obvibex.android.ui.AppViewModel
import com.obvibex.android.ui.CallUiState
import com.obvibex.android.ui.ContactUi
import com.obvibex.android.ui.IncomingCallUi
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    vm: AppViewModel,
) {
    // Each flow is collected only while the lifecycle is at least started, so the screen
    // recomposes from the view model's latest values and stops collecting in the background.
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val inviteUrl by vm.inviteUrl.collectAsStateWithLifecycle()
    val incoming by vm.incoming.collectAsStateWithLifecycle()
    val loggedIn by vm.loggedIn.collectAsStateWithLifecycle()
    val callUi by vm.callUi.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not a delegated var, because it is handed to dial and the
    // card closure, which write it from outside this function.
    val selectedContact = remember { mutableStateOf<ContactUi?>(null) }
    // Delegated var: only this function writes it, just before asking for the microphone
    // permission for an incoming call.
    var selectedIncoming by remember { mutableStateOf<IncomingCallUi?>(null) }
    // While non-null, the whole scaffold is replaced by CallHistoryScreen, whose back callback
    // resets it to null.
    val historyContact = remember { mutableStateOf<ContactUi?>(null) }
    // While non-null, the rename dialog below is shown for this contact.
    val renameContact = remember { mutableStateOf<ContactUi?>(null) }

    // The result is ignored, so a denial changes nothing and is not retried until loggedIn changes
    // again.
    val requestNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Resumes whichever call was waiting for the microphone permission
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val contact = selectedContact.value
        // Both pending targets are read and then cleared before acting, so a later grant cannot
        // resume a stale call.
        val incomingCall = selectedIncoming
        selectedContact.value = null
        selectedIncoming = null
        // An outgoing contact wins if both happen to be set; on denial both are dropped and
        // nothing starts.
        if (ok && contact != null) {
            vm.startCall(contact.peerUserId, contact.title)
        } else if (ok && incomingCall != null) {
            vm.acceptIncomingCall(incomingCall)
        }
    }

    // Keyed on loggedIn, so this reruns only when the login flag changes, not on every
    // recomposition.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            vm.startSocketIfNeeded()
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
            // devices skip the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                requestNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Keyed on error. showSnackbar suspends until the snackbar is dismissed, and only then is the
    // error cleared. Clearing it sets error to null, which restarts this effect, and that run
    // returns at once.
    LaunchedEffect(error) {
        val message = error ?: return@LaunchedEffect
        snackbarHost.showSnackbar(message)
        vm.clearError()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        val history = historyContact.value
        if (history != null) {
            CallHistoryScreen(history, vm) { historyContact.value = null }
        } else {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    TopAppBar(
                        title = { Text("") },
                        actions = { TextButton(onClick = vm::logout) { Text("") } },
                    )
                },
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Disabled while busy, so a second invite cannot be requested while the first
                    // is in flight.
                    Button(onClick = { vm.createInviteLink() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("") }
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(16.dp))
                    }

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // One row per contact, keyed by the peer's user id
                        val contactList = contacts
                        // The key and content-type helpers get the same contactList snapshot as
                        // count, so every index they are asked for exists in that list.
                        // itemContent builds a card closure for each index and invokes it in the
                        // LazyItemScope receiver.
                        items(
                            count = contactList.size,
                            key = HomeScreenContactKeyClosure(
                                { contact: ContactUi -> contact.peerUserId },
                                contactList,
                            ),
                            contentType = HomeScreenContactContentTypeClosure(
                                HomeScreenDefaultContentTypeClosure,
                                contactList,
                            ),
                            itemContent = { index -> HomeScreenContactCardClosure(
                                contactList,
                                context,
                                vm,
                                requestMic,
                                renameContact,
                                selectedContact,
                                historyContact,
                            ).invoke(this, index) },
                        )
                    }
                }
            }
        }

        // Drawn after the main content inside the Box, so the call overlays sit above both the
        // contact list and the history screen.
        when (val state = callUi) {
            is CallUiState.Ringing -> {
                // Tapping outside and pressing the button both cancel the outgoing call, so the
                // ringing dialog cannot be dismissed without cancelling.
                AlertDialog(
                    onDismissRequest = { vm.cancelOutgoing() },
                    confirmButton = { TextButton(onClick = { vm.cancelOutgoing() }) { Text("") } },
                    title = { Text("") },
                    text = { Text(state.peerTitle) },
                )
            }
            is CallUiState.InCall -> {
                // Aligned to the bottom of the Box, so during a call it covers the bottom of the
                // list or history screen.
                Card(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(16.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows a fixed prefix followed by the peer title from the InCall state.
                        Text("Разговор: " + state.peerTitle, style = MaterialTheme.typography.bodyLarge)
                        Button(onClick = { vm.hangup() }) { Text("") }
                    }
                }
            }
            // Idle adds no overlay.
            CallUiState.Idle -> {}
        }

        // Placed last in the Box, so snackbars draw above the in-call card.
        SnackbarHost(snackbarHost, Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp))
    }

    // Dismissing this dialog counts as a rejection, the same as the dismiss button.
    incoming?.let { call ->
        AlertDialog(
            onDismissRequest = { vm.rejectIncomingCall(call) },
            confirmButton = {
                TextButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // The permission is already granted, so the call is accepted without
                        // storing it in selectedIncoming.
                        vm.acceptIncomingCall(call)
                    } else {
                        // Must be set before launch, because the requestMic callback reads it to
                        // know which call to accept.
                        selectedIncoming = call
                        requestMic.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Text("") }
            },
            dismissButton = { TextButton(onClick = { vm.rejectIncomingCall(call) }) { Text("") } },
            title = { Text("") },
            text = { Text(call.callerDisplayName ?: call.callerUserId) },
        )
    }

    // Shown whenever a contact is selected for renaming. Confirm and dismiss both clear the
    // selection.
    renameContact.value?.let { contact ->
        var newTitle by remember(contact.peerUserId) { mutableStateOf(contact.title) }
        // newTitle is remembered per peerUserId, so choosing a different contact resets the field
        // to that contact's current title.
        AlertDialog(
            onDismissRequest = { renameContact.value = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.renameContact(contact.peerUserId, newTitle)
                    renameContact.value = null
                }) { Text("") }
            },
            dismissButton = { TextButton(onClick = { renameContact.value = null }) { Text("") } },
            title = { Text("") },
            text = {
                OutlinedTextField(
                    value = newTitle,
                    onValueChange = { newTitle = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("") },
                    singleLine = true,
                )
            },
        )
    }

    // Shown while the view model holds an invite URL. Dismissing or copying clears it.
    inviteUrl?.let { url ->
        AlertDialog(
            onDismissRequest = { vm.clearInviteUrl() },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // Copies the URL to the clipboard as plain text, shows a snackbar from the
                    // remembered scope, and then closes the dialog.
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("SCAM invite", url))
                        scope.launch(block = HomeScreenCopiedSnackbarClosure(snackbarHost))
                        vm.clearInviteUrl()
                    }) { Text("") }
                    // Opens a system share chooser with the URL as EXTRA_TEXT. It does not clear
                    // the URL, so the dialog is still open when the user returns.
                    TextButton(onClick = {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, url)
                        context.startActivity(Intent.createChooser(intent, "Поделиться ссылкой"))
                    }) { Text("") }
                }
            },
            dismissButton = { TextButton(onClick = { vm.clearInviteUrl() }) { Text("") } },
            title = { Text("") },
            text = { Text(url, style = MaterialTheme.typography.bodySmall) },
        )
    }
}

/**
 * Starts an outgoing call to contact when RECORD_AUDIO is granted. Otherwise it parks the contact
 * in selectedContact and asks for the permission, and the requestMic callback in HomeScreen then
 * starts the call on a grant.
 */
internal fun dial(
    context: Context,
    vm: AppViewModel,
    requestMic: ManagedActivityResultLauncher<String, Boolean>,
    selectedContact: MutableState<ContactUi?>,
    contact: ContactUi,
) {
    // The check is made on every dial, so a permission revoked in system settings leads back to
    // the request path.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        vm.startCall(contact.peerUserId, contact.title)
    } else {
        // Stored before launch so the permission callback can find the contact.
        selectedContact.value = contact
        requestMic.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Renders the fixed history caption as a plain Text with the default style.
 */
@Composable
internal fun HistoryButtonLabel() {
    Text("История")
}
