/*
 * Starts the app as a user would, against the stub server, walks past the splash and the three
 * onboarding pages to the role choice, and prints every text on each screen along the way. It also
 * saves a PNG of the final screen. Native graphics mode makes drawing the decor view produce real
 * pixels rather than a blank bitmap.
 */
package it.zalrerio.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the app as a user starts it, against the stub server, past the
 * splash and the onboarding to the role choice; prints each screen's texts, saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        println("API server (stub): ${server.baseUrl}")
        launch()
        waitForText("Avanti")
        printScreen("Onboarding")
        tap("Avanti"); printScreen("Onboarding 2")
        tap("Avanti"); printScreen("Onboarding 3")
        tap("Inizia")
        waitForText("Cosa ti porta qui?")
        printScreen("Role choice")
        // Resolved against the working directory where the tests run.
        val file = File("target/screenshot.png").absoluteFile
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the decor view's laid-out size, and drawing the view onto it
            // captures the whole window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Creates the target directory if needed so the write below does not fail.
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: $file")
    }

    private fun printScreen(title: String) {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Only nodes with a Text property add to the list; a node can hold several strings,
            // and each is added.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps child texts as separate nodes, and the walk visits parents
        // before children, in tree order.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("--- $title ---")
        texts.forEach { println("  $it") }
    }
}
