/*
 * Hosts the app's single Compose UI and shows a loading spinner, the home screen or the login
 * screen based on two view-model state flows. Both the launch intent and any later intents go
 * through invite-link parsing and push-intent handling on the view model.
 */
package com.obvibex.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obvibex.android.ui.AppViewModel
import com.obvibex.android.ui.AppViewModelFactory
import com.obvibex.android.ui.screens.HomeScreen
import com.obvibex.android.ui.screens.LoginScreen

class MainActivity : ComponentActivity() {
    /**
     * Created lazily on first access through a factory built from the application, so the same
     * instance is kept across configuration changes.
     */
    private val vm: AppViewModel by viewModels { AppViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleInviteDeepLink(intent)
        vm.handleActivityIncomingPushIntent(intent)
        setContent {
            MaterialTheme {
                val sessionReady by vm.sessionReady.collectAsStateWithLifecycle()
                val loggedIn by vm.loggedIn.collectAsStateWithLifecycle()
                // sessionReady is checked first, so loggedIn has no effect until the session is
                // ready.
                if (!sessionReady) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else if (loggedIn) {
                    HomeScreen(vm)
                } else {
                    LoginScreen(vm)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of `intent` return this one rather than
        // the launch intent.
        setIntent(intent)
        handleInviteDeepLink(intent)
        vm.handleActivityIncomingPushIntent(intent)
    }

    /**
     * Acts only on VIEW intents carrying an http or https URL whose path starts with /invite/, and
     * returns silently otherwise.
     */
    private fun handleInviteDeepLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        val scheme = data.scheme?.lowercase() ?: return
        if (scheme != "https" && scheme != "http") return
        val path = data.path ?: return
        if (!path.startsWith("/invite/")) return
        // Example: path "/invite//abc123" becomes "/abc123" after the prefix is removed, then
        // "abc123" after one more leading slash is dropped.
        val raw = path.removePrefix("/invite/").trim().removePrefix("/").substringBefore("?").substringBefore("#")
        // A path of exactly "/invite/" gives an empty payload, and that payload is not forwarded.
        if (raw.isNotEmpty()) {
            vm.setInviteDeepLinkPayload(raw)
        }
    }
}
