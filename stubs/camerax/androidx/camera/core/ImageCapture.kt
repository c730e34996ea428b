// Stand-in for CameraX (androidx.camera:camera-core): still capture. The camera is a device that is not here:
// a picture taken writes a small valid JPEG (a plain light-grey frame) to the requested file.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/**
 * A capture works only once ProcessCameraProvider has bound this use case to a camera. Unlike
 * CameraX, the flash and capture modes are kept but never change the picture.
 */
class ImageCapture private constructor(val captureMode: Int, var flashMode: Int) : UseCase() {

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (boundCamera == null) {
            executor.execute {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
            return
        }
        // The JPEG is written on the calling thread, unlike CameraX, which captures in the
        // background; only the callback runs on the executor.
        val result = runCatching {
            options.file.parentFile?.mkdirs()
            val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            frame.eraseColor(Color.rgb(0xDD, 0xDD, 0xDD))
            FileOutputStream(options.file).use { out ->
                check(frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) { "JPEG encoding failed" }
            }
            frame.recycle()
        }
        executor.execute {
            val error = result.exceptionOrNull()
            if (error == null) {
                callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            } else {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write ${options.file}: ${error.message}", error))
            }
        }
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        private var flashMode = FLASH_MODE_OFF

        fun setCaptureMode(mode: Int): Builder = apply { captureMode = mode }
        fun setFlashMode(mode: Int): Builder = apply { flashMode = mode }
        fun build(): ImageCapture = ImageCapture(captureMode, flashMode)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val ERROR_UNKNOWN = 0
        const val ERROR_FILE_IO = 1
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_CAMERA_CLOSED = 3
        const val ERROR_INVALID_CAMERA = 4
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
