/*
 * Taps the camera-icon button and checks that it launches the system IMAGE_CAPTURE intent. The
 * test then plays the camera app's part by writing a picture into the file the view model is
 * waiting on, before delivering RESULT_OK.
 */
package com.brirevel.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 5: the system camera fills a slot. */
class BatchFallbackJobTest : BatchScreenBase() {
    @Test
    fun externalCameraFallback_fillsASlot() {
        compose.onNodeWithText("\uD83D\uDCF7").performClick()
        compose.waitForIdle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", request.intent.action)
        // The camera app writes its picture into the file the app handed it.
        val path = vm.pending
        File(ProductTestDevice.photo(app, "system-camera")).copyTo(File(path), overwrite = true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        compose.waitForIdle()
        // The single photographed product takes the path handed to the camera as its front photo.
        assertEquals(path, withPhotos.single().frontPhoto)
        compose.onNodeWithText("기한촬영중").assertExists()
    }
}
