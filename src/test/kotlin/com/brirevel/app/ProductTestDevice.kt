package com.brirevel.app

import android.content.Context
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** What the product tests need from the device: a signed-in account, camera files, and waiting. */
object ProductTestDevice {
    /** Signs in with the stand-in's reviewer code, so the app works in an account scope. */
    fun signIn(context: Context, server: BackendStandIn) {
        AccountTestDevice.prepare(context, server)
        AccountTestDevice.offMain { signInGoogleReviewer(context, "REVIEW-STUB-2024") }
    }

    /** A small real JPEG where the camera would have written it (filesDir/drafts). */
    fun photo(context: Context, name: String): String {
        val file = File(File(context.filesDir, "drafts").apply { mkdirs() }, "$name.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return file.absolutePath
    }

    /** Runs the main looper (where the view model's coroutines resume) until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
