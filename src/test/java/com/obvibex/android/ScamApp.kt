package com.obvibex.android

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.obvibex.android.network.SessionPrefs
import com.obvibex.android.ui.AppViewModel
import com.obvibex.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in, points the app's URL settings at it, and launches MainActivity on demand. */
class ScamApp : ExternalResource() {
    val backend = Backend()
    val compose = createEmptyComposeRule()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement =
        super.apply(compose.apply(base, description), description)

    override fun before() {
        backend.start()
        System.setProperty("scam.api.url", backend.apiUrl)
        System.setProperty("scam.socket.url", backend.socketUrl)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() {
        // ActivityScenario.close() can wait forever on Robolectric's paused clock: only the socket is stopped
        scenario?.onActivity { ViewModelProvider(it)[AppViewModel::class.java].stopSocket() }
        runBlocking { SessionPrefs(context).clear() }
        backend.stop()
    }

    /** A user of the backend whose session the app has stored, as after an earlier sign-in. */
    fun signedIn(email: String, name: String? = null): Backend.User {
        val user = backend.userFor(email, name)
        val tokens = backend.issueTokens(user.id)
        runBlocking { SessionPrefs(context).saveTokens(tokens.getValue("access"), tokens.getValue("refresh")) }
        return user
    }

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    fun activity(): MainActivity {
        lateinit var a: MainActivity
        scenario!!.onActivity { a = it }
        return a
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    /** The open dialog's buttons, in layout order (AlertDialog puts dismiss before confirm). */
    fun dialogButtons(): SemanticsNodeInteractionCollection = compose.onAllNodes(isButton and hasAnyAncestor(isDialog()))

    /** Home's unlabelled buttons: the invite button, then the top bar's logout. */
    fun homeButtons(): SemanticsNodeInteractionCollection =
        compose.onAllNodes(isButton and hasText("") and !hasAnyAncestor(isDialog()))

    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
}
