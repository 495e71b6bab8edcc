/*
 * Runs the app once to look at it, not to check behaviour. The rule starts the backend, then
 * MainActivity is launched and the run waits for the view model's sessionReady. Every non-blank
 * text of the first screen is printed and the window is rendered to target/start-screen.png. main
 * runs this class through JUnitCore so it can start from a command line, and the process exits 0
 * on success and 1 otherwise.
 */
package com.obvibex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: the backend stand-in on loopback, MainActivity in Robolectric
 * pointed at it; prints the texts of the first screen and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val app = ScamApp()

    @Test
    fun start() {
        println("backend stand-in: ${app.backend.apiUrl} (REST), ${app.backend.socketUrl} (Socket.IO)")
        app.launch()
        // Texts and the screenshot are taken only after sessionReady holds.
        app.waitUntil { app.vm().sessionReady.value }
        // The unmerged tree keeps each text node separate, so texts that a parent would merge are
        // still listed one by one.
        texts(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("screen: $it") }
        val view = app.activity().window.decorView
        // Under NATIVE graphics mode view.draw fills the bitmap with real pixels sized to the
        // decor view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    /**
     * Takes the node's Text list plus its EditableText, drops blank strings, then recurses into
     * children depth-first, so output follows tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text), node.config.getOrNull(SemanticsProperties.EditableText)?.let(::listOf))
            .flatten().map { it.text }.filter { it.isNotBlank() } + node.children.flatMap(::texts)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Failure traces are printed before the exit code is chosen from wasSuccessful.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
