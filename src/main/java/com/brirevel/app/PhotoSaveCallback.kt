/*
 * CameraX save callback that clears the shared capturing flag on either outcome. On success it
 * hands the preset target file to the caller. On failure it logs the exception and writes a
 * message into the error state.
 */
package com.brirevel.app

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File

internal class PhotoSaveCallback(
    private val onPhotoCaptured: (File) -> Unit,
    private val photoFile: File,
    private val isCapturing: MutableState<Boolean>,
    private val cameraError: MutableState<String?>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        isCapturing.value = false
        onPhotoCaptured(photoFile)
    }

    override fun onError(exception: ImageCaptureException) {
        isCapturing.value = false
        Log.e("InAppCameraBox", "Capture failed: ${exception.message}", exception)
        cameraError.value = "촬영 실패: ${exception.localizedMessage}"
    }
}
