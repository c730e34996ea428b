// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves: the bound camera, its
// controls and its info. The device is a plain stand-in: a back camera with a flash unit and a torch.
package androidx.camera.core

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult>
}

interface CameraInfo {
    fun hasFlashUnit(): Boolean
    val torchState: LiveData<Int>
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

class MeteringPoint(val x: Float, val y: Float)

/** Turns a view position into a normalized metering point (PreviewView.meteringPointFactory). */
fun interface MeteringPointFactory {
    fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor(val meteringPoint: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build(): FocusMeteringAction = FocusMeteringAction(point)
    }
}

class FocusMeteringResult internal constructor(val isFocusSuccessful: Boolean)

/** The stand-in device: a back camera with a flash unit; torch and focus requests succeed at once. */
internal class StandInCamera : Camera, CameraControl, CameraInfo {
    private val torch = MutableLiveData(TorchState.OFF)

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val torchState: LiveData<Int> get() = torch

    override fun hasFlashUnit(): Boolean = true

    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        this.torch.postValue(if (torch) TorchState.ON else TorchState.OFF)
        return completed(null)
    }

    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        completed(FocusMeteringResult(true))
}

internal fun <T> completed(value: T): ListenableFuture<T> =
    CallbackToFutureAdapter.getFuture { completer -> completer.set(value); "stand-in camera" }
