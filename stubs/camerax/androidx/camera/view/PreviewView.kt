// Stand-in for CameraX (androidx.camera:camera-view): the viewfinder. The stand-in device sends no frames, so
// the view shows a plain dark frame once a Preview is bound to it.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var scaleType: ScaleType = ScaleType.FILL_CENTER
    var implementationMode: ImplementationMode = ImplementationMode.PERFORMANCE

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { setBackgroundColor(Color.rgb(0x22, 0x22, 0x22)) }

    val meteringPointFactory: MeteringPointFactory = MeteringPointFactory { x, y ->
        MeteringPoint(if (width > 0) x / width else 0.5f, if (height > 0) y / height else 0.5f)
    }

    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
}
