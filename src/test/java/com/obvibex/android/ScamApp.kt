package com.obvibex.android

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvibex.android.network.SessionPrefs
import com.obvibex.android.ui.AppViewModel
import com.obvibex.backend.Backend
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

    /**
     * Wraps the compose rule inside this one, so the backend starts before compose setup and stops
     * after it.
     */
    override fun apply(base: Statement, description: Description): Statement =
        super.apply(compose.apply(base, description), description)

    override fun before() {
        backend.start()
        // Must be set before MainActivity launches, so the app sees these URLs.
        System.setProperty("scam.api.url", backend.apiUrl)
        System.setProperty("scam.socket.url", backend.socketUrl)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() {
        // ActivityScenario.close() can wait forever on Robolectric's paused clock: only the socket is stopped
        if (scenario != null) vm().stopSocket()
        peers.forEach { it.socket.close() }
        // Clears stored tokens so the next test starts signed out.
        runBlocking { SessionPrefs(context).clear() }
        backend.stop()
    }

    /** A user of the backend whose session the app has stored, as after an earlier sign-in. */
    fun signedIn(email: String, name: String? = null): Backend.User {
        val user = backend.userFor(email, name)
        val tokens = backend.issueTokens(user.id)
        // Saved straight to preferences, as though signed in earlier.
        runBlocking { SessionPrefs(context).saveTokens(tokens.getValue("access"), tokens.getValue("refresh")) }
        return user
    }

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    fun activity(): MainActivity {
        // onActivity runs synchronously here, so the lateinit is set before returning.
        lateinit var a: MainActivity
        scenario!!.onActivity { a = it }
        return a
    }

    /**
     * Returns the activity's existing AppViewModel, since the provider uses the activity's store.
     */
    fun vm(): AppViewModel = ViewModelProvider(activity())[AppViewModel::class.java]

    fun waitFor(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits, letting the main looper run, until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // waitForIdle lets pending main-thread work run before each check.
        compose.waitForIdle()
        condition()
    }

    /** The open dialog's buttons, in layout order (AlertDialog puts dismiss before confirm). */
    fun dialogButtons(): SemanticsNodeInteractionCollection = compose.onAllNodes(isButton and hasAnyAncestor(isDialog()))

    /** Home's unlabelled buttons: the invite button, then the top bar's logout. */
    fun homeButtons(): SemanticsNodeInteractionCollection =
        compose.onAllNodes(isButton and hasText("") and !hasAnyAncestor(isDialog()))

    private val peers = mutableListOf<Peer>()

    /** The other phone: a plain Socket.IO client signed in to the backend stand-in as [user]. */
    inner class Peer(val user: Backend.User) {
        // Socket callbacks run on other threads, so the list is synchronized and compound reads
        // lock it.
        private val events = Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
        val socket: Socket = IO.socket(
            URI.create(backend.socketUrl),
            IO.Options().apply { auth = mapOf("token" to backend.issueTokens(user.id).getValue("access")) },
        )

        init {
            for (event in listOf("incoming", "accepted", "ended", "signal:offer", "signal:answer", "signal:candidate")) {
                // Records each call event by short name, with its first argument as JSON.
                socket.on("call:$event") { events += event to it[0] as JSONObject }
            }
            socket.connect()
            // Registered so after() closes this socket.
            peers += this
            waitUntil { socket.connected() }
        }

        /** Waits for the next [event] ("incoming", "signal:offer", …) and takes it. */
        fun next(event: String): JSONObject {
            waitUntil { synchronized(events) { events.any { it.first == event } } }
            // Takes the oldest matching event and removes it, so repeated calls step through
            // events in order.
            return synchronized(events) { events.first { it.first == event }.also { events.remove(it) }.second }
        }

        fun emit(event: String, vararg fields: Pair<String, Any>) {
            // Prefixes "call:", so emit("accept") sends call:accept.
            socket.emit("call:$event", JSONObject(mapOf(*fields)))
        }
    }

    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
}
