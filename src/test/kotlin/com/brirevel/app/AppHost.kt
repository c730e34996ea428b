package com.brirevel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's host here: starts MainActivity under Robolectric against the backend stand-in at the
 * app's default endpoint (http://localhost:8787), lets the splash finish, prints the texts on the
 * first screen and writes target/start-screen.png. Not a test: Surefire's default includes skip
 * it; run it with `mvn -B -o test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The device: WorkManager (the manifest's start-up provider does not run here) and a network.
        RootDevice.prepare(welcomed = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()

        println("=== 기한톡: first screen ===")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            texts(root).forEach { println("  $it") }
        }

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${png.absolutePath} (${decor.width}x${decor.height}) ===")
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
        return listOfNotNull(own) + node.children.flatMap { texts(it) }
    }
}
