/*
 * Compose disposal result that turns off the bound camera's torch and then unbinds every use case
 * from the provider, ignoring any exception either step raises.
 */
package com.brirevel.app

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class CameraDisposeEffect(
    private val boundCameraState: MutableState<Camera?>,
    private val cameraProviderState: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            boundCameraState.value?.cameraControl?.enableTorch(false)
            cameraProviderState.value?.unbindAll()
        } catch (e: Exception) {
        }
    }
}
