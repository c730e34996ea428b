// Stand-in for CameraX (androidx.camera:camera-core): the use cases bound to a camera (preview, still capture).
package androidx.camera.core

abstract class UseCase {
    /** The camera this use case is bound to, or null while unbound (set by ProcessCameraProvider). */
    var boundCamera: Camera? = null
}

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    /** Where the preview frames go (PreviewView.surfaceProvider). */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(preview: Preview)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
