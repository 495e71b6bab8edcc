/*
 * Shows a Google sign-in screen driven by AppViewModel state. It reads busy, error and a pending
 * deep-link invite from the view model. A Google sign-in client is built only when the web client
 * id string resource is non-blank, and its intent is launched through an activity-result launcher.
 * The result handler extracts the account and passes it to vm.signInWithGoogle, along with the
 * trimmed invite email or null. Local sign-in failures are kept apart from the view model error,
 * and the view model error wins when both exist.
 */
package com.obvibex.android.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.obvibex.android.R
import com.obvibex.android.ui.AppViewModel

@Composable
fun LoginScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val busy by vm.busy.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    var email by remember { mutableStateOf("") }
    var signInError by remember { mutableStateOf<String?>(null) }
    val deepInvite by vm.pendingInviteFromDeepLink.collectAsStateWithLifecycle()
    // Keyed on deepInvite, so this reruns each time the view model publishes a new invite value.
    // Null returns early, and a blank string is neither copied nor cleared.
    LaunchedEffect(deepInvite) {
        val inv = deepInvite ?: return@LaunchedEffect
        if (inv.isNotBlank()) {
            email = inv
            // Clears the pending invite only after its value has been copied into the email field.
            vm.clearPendingInviteDeepLink()
        }
    }
    val clientId = stringResource(R.string.google_web_client_id)
    // Keyed on clientId, so the client is rebuilt only when the resource value changes. Null means
    // sign-in is unavailable: the button stays disabled and the setup hint below is shown.
    val client = remember(clientId) {
        if (clientId.isBlank()) null
        else GoogleSignIn.getClient(
            context,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build(),
        )
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            // getResult throws ApiException when sign-in failed. Only that exception type is
            // caught, and it is turned into signInError.
            val account = task.getResult(ApiException::class.java)
            signInError = null
            vm.signInWithGoogle(account, email.trim().takeIf { it.isNotEmpty() })
        } catch (e: ApiException) {
            // Status code 10 gets a detailed setup message, and any other code is shown as its
            // number only.
            signInError = if (e.statusCode == 10) {
                "Google Sign-In: ошибка конфигурации (10). Проверьте: 1) OAuth client Android — пакет com.obvibex.android и SHA-1 того keystore, которым подписан APK. 2) В strings.xml (google_web_client_id) и на бэкенде GOOGLE_CLIENT_ID должен быть Client ID типа «Веб-приложение», не клиента Android."
            } else {
                "Google Sign-In: ${e.statusCode}"
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("SCAM", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(24.dp))
        if (clientId.isBlank()) {
            Text(
                "Укажите в strings.xml google_web_client_id — Client ID OAuth типа «Веб-приложение» (Google Cloud → Credentials). Это не ID клиента Android; тот же ID задайте в GOOGLE_CLIENT_ID на бэкенде.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email для приглашения (опционально)") },
        )
        Spacer(Modifier.height(16.dp))
        // Enabled only while not busy and a client exists. The let inside onClick guards against a
        // null client a second time.
        Button(
            onClick = { client?.let { launcher.launch(it.signInIntent) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && client != null,
        ) {
            Text("Войти через Google")
        }
        // The view model error takes precedence, so signInError is shown only when vm.error is
        // null.
        val alertText = error ?: signInError
        if (alertText != null) {
            Spacer(Modifier.height(16.dp))
            Text(alertText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The spinner appears below any alert while the view model reports busy.
        if (busy) {
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator()
        }
    }
}
