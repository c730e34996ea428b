/*
 * Groups camera readiness, capture and torch state with the photo and torch callbacks in one
 * value.
 */
package com.brirevel.app

data class InAppCameraController(
    val takePhoto: () -> Unit,
    val isCapturing: Boolean,
    val isCameraReady: Boolean,
    val hasFlash: Boolean,
    val torchEnabled: Boolean,
    val toggleTorch: () -> Unit,
)
