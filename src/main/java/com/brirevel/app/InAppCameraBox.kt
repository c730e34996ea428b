/*
 * Hosts a CameraX back-camera viewfinder in Compose and exposes its actions through an
 * InAppCameraController that is rebuilt on each recomposition. A DisposableEffect binds Preview
 * and ImageCapture to the lifecycle owner once the provider future completes. It records the bound
 * Camera, the provider or an error message in remembered state, which the controller, tap-to-focus
 * and the error panel all read. takePhoto writes to a fresh file from PhotoAnalyzer and passes it,
 * with isCapturing and cameraError, to PhotoSaveCallback. Two LaunchedEffects call the reset
 * helpers whenever the flash or the focus ring turns on.
 */
package com.brirevel.app

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.math.roundToInt

/**
 * The in-app camera (CameraX): a viewfinder with tap-to-focus, [overlay] drawn over it and [bottom]
 * below it. A taken photo is written to a new draft file and handed to [onCaptured]. When the
 * camera cannot be bound, [onFallback] offers the system camera instead.
 */
@Composable
fun InAppCameraBox(
    modifier: Modifier,
    shape: Shape,
    onCaptured: (File) -> Unit,
    onFallback: () -> Unit,
    bottom: @Composable (InAppCameraController) -> Unit,
    overlay: @Composable BoxScope.(InAppCameraController) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets a capture already in flight call the latest onCaptured, even if
    // the caller passed a new lambda meanwhile.
    val currentOnCaptured by rememberUpdatedState(onCaptured)
    val previewView = remember(context) { PreviewView(context) }
    // ImageCapture has no remember key, so the same use case is bound again whenever the effect
    // reruns. Minimise-latency mode favours shutter speed over image quality.
    val imageCapture = remember {
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }
    val boundCamera = remember { mutableStateOf<Camera?>(null) }
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val isCapturing = remember { mutableStateOf(false) }
    val cameraError = remember { mutableStateOf<String?>(null) }
    val showFlash = remember { mutableStateOf(false) }
    val focusRingOffset = remember { mutableStateOf<Offset?>(null) }
    val torchEnabled = remember { mutableStateOf(false) }

    // The effect reruns when the lifecycle owner or the PreviewView changes, and the view is
    // recreated when the context changes.
    DisposableEffect(lifecycleOwner, previewView) {
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so the state writes inside it happen on the main
        // thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // unbindAll clears every use case bound to the process-wide provider, so this
                // view's preview and capture are the only ones bound.
                provider.unbindAll()
                boundCamera.value = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                cameraProvider.value = provider
                cameraError.value = null
            } catch (e: Exception) {
                cameraError.value = "카메라를 열 수 없어요: ${e.localizedMessage}"
            }
        }, ContextCompat.getMainExecutor(context))
        // The effect's last expression is its DisposableEffectResult. CameraDisposeEffect builds
        // it from the camera and provider state holders.
        CameraDisposeEffect(boundCamera, cameraProvider)
    }

    // Keyed on the flag's value, the effect restarts on each change, and only the true case starts
    // the reset.
    LaunchedEffect(showFlash.value) {
        if (showFlash.value) resetFlashAfterDelay(showFlash)
    }
    // Each new tap changes the offset, which restarts this effect, so the reset delay starts over
    // for the new ring.
    LaunchedEffect(focusRingOffset.value) {
        if (focusRingOffset.value != null) resetFocusRingAfterDelay(focusRingOffset)
    }

    val camera = boundCamera.value
    // The controller is rebuilt with current state on every recomposition, so bottom and overlay
    // see fresh capture, readiness and torch values.
    val controller = InAppCameraController(
        takePhoto = {
            if (!isCapturing.value && boundCamera.value != null) {
                val photoFile = PhotoAnalyzer(context).newCapture()
                isCapturing.value = true
                showFlash.value = true
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(photoFile).build(),
                    ContextCompat.getMainExecutor(context),
                    PhotoSaveCallback({ currentOnCaptured(it) }, photoFile, isCapturing, cameraError),
                )
            }
        },
        isCapturing = isCapturing.value,
        isCameraReady = camera != null && cameraError.value == null,
        hasFlash = camera?.cameraInfo?.hasFlashUnit() == true,
        torchEnabled = torchEnabled.value,
        toggleTorch = {
            val bound = boundCamera.value
            if (bound != null) {
                // torchEnabled flips right after the request, without waiting for the camera to
                // confirm it.
                val next = !torchEnabled.value
                bound.cameraControl.enableTorch(next)
                torchEnabled.value = next
            }
        },
    )

    Column(modifier = modifier.clip(shape).background(Color(0xFF141B17))) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(camera) {
                    detectTapGestures { offset ->
                        val bound = camera ?: return@detectTapGestures
                        focusRingOffset.value = offset
                        // Tap offsets are in the Box's pixels. The PreviewView fills that Box, so
                        // its metering point factory converts them directly.
                        val point = previewView.meteringPointFactory.createPoint(offset.x, offset.y)
                        bound.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
                    }
                },
        ) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            focusRingOffset.value?.let { ring ->
                val half = with(LocalDensity.current) { 28.dp.toPx() }
                Box(
                    modifier = Modifier
                        .offset { IntOffset((ring.x - half).roundToInt(), (ring.y - half).roundToInt()) }
                        .size(56.dp)
                        .border(2.dp, Color.White.copy(alpha = 0.85f), CircleShape),
                )
            }
            // Draw order is preview, focus ring, overlay, error panel, then flash, so the error
            // panel and the flash cover the caller's overlay.
            overlay(controller)
            cameraError.value?.let { message ->
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(message, color = Color.White, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onFallback) { Text("기본 카메라로 촬영", color = Color.White) }
                }
            }
            if (showFlash.value) {
                Box(modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.7f)))
            }
        }
        // The viewfinder's weight(1f) leaves bottom its measured height and gives the viewfinder
        // all remaining height.
        bottom(controller)
    }
}
