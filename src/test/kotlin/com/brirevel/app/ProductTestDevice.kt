package com.brirevel.app

import android.content.Context
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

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

    /** Runs the main looper until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) = AccountTestDevice.awaitMain(15_000, what, done)
}
