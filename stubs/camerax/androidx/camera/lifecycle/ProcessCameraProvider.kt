// Stand-in for CameraX (androidx.camera:camera-lifecycle): binds use cases to the stand-in device's back camera.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.camera.core.completed
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()
    private var camera: Camera? = null

    /**
     * Unlike CameraX, this stub ignores the lifecycle owner and the selector: CameraX picks the
     * camera the selector names and unbinds the use cases when the owner is destroyed.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val current = camera ?: StandInCamera().also { camera = it }
        useCases.forEach { useCase ->
            useCase.boundCamera = current
            if (useCase !in bound) bound += useCase
            (useCase as? androidx.camera.core.Preview)?.surfaceProvider?.onSurfaceRequested(useCase)
        }
        return current
    }

    fun isBound(useCase: UseCase): Boolean = useCase in bound

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { it.boundCamera = null; bound -= it }
    }

    fun unbindAll() {
        bound.forEach { it.boundCamera = null }
        bound.clear()
        camera = null
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = completed(instance)

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}
