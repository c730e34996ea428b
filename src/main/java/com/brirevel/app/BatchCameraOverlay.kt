/*
 * Draws a camera overlay inside the caller's BoxScope so that each piece can align to the parent
 * box: a top row always, and a centred frame with a bottom hint only while capturing is allowed.
 * The state parameters choose colours by a fixed precedence: edit mode first, then the limit, then
 * slot 0 versus any other slot. Torch colours come from the controller's state, and clicks go
 * through remembered lambdas that pass on to helper functions.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out the in-app camera overlay: a status card with the torch and external-camera
// buttons along the top and, while the capture limit is not reached, the framing outline
// and a tap-to-focus hint. Its pieces are in BatchCameraOverlayParts.kt: EditTargetLabelRow,
// toggleTorchClick, TorchToggleIcon and externalCameraFallbackClick.
@Composable
public fun BoxScope.BatchCameraOverlay(isLimitReached: Boolean, editItem: BatchDraftItem?, effectiveSlot: Int, editItemNumber: Int, editSlot: Int, activeProductNumber: Int, editingTarget: MutableState<Triple<String, Int, String>?>, handleExternalCameraFallback: () -> Unit, controller: InAppCameraController) {
  Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(horizontal = 10.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
    // Precedence: a non-null editItem wins even when the limit is reached. The limit wins over the
    // slot. Slot 0 gets one colour and every other slot (1, 2, …) shares the last one.
    val topStrip = if (editItem != null) Color(0xFFFBBF24) else if (isLimitReached) Color(0xFF8CC4B0) else if (effectiveSlot == 0) Color(0xFF74C69D) else Color(0xFFF29B88)
    // weight(1f, fill = false) lets the card shrink to its content, but caps it at the width left
    // after the buttons, so the buttons stay on screen.
    Surface(modifier = Modifier.weight(1f, fill = false), shape = RoundedCornerShape(14.dp), color = Color(0xDD141B17), border = BorderStroke(1.dp, topStrip)) {
      EditTargetLabelRow(editItem, editItemNumber, editSlot, isLimitReached, effectiveSlot, activeProductNumber, editingTarget)
    }
    Spacer(modifier = Modifier.width(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      // Without a flash only the fallback button is shown.
      if (controller.hasFlash) {
        // Keyed on controller, so the same onClick instance is reused across recompositions until
        // a different controller is passed.
        val torchClick = remember(controller) { { toggleTorchClick(controller) } }
        // Both the fill and the border follow controller.torchEnabled as read during this
        // composition.
        Surface(modifier = Modifier.size(34.dp).clickable(onClick = torchClick), shape = CircleShape, color = if (controller.torchEnabled) Color(0xFFFACC15) else Color(0xAA141B17), border = BorderStroke(1.dp, if (controller.torchEnabled) Color(0xFFFEF08A) else Color.White.copy(alpha = 0.25f))) {
          TorchToggleIcon(controller)
        }
      }
      // Keyed on the callback itself; a caller that passes a new lambda on every recomposition
      // gets a new click handler each time.
      val fallbackClick = remember(handleExternalCameraFallback) { { externalCameraFallbackClick(handleExternalCameraFallback) } }
      Surface(modifier = Modifier.size(34.dp).clickable(onClick = fallbackClick), shape = CircleShape, color = Color(0xAA141B17), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.25f))) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          Text(text = "\uD83D\uDCF7", fontSize = 14.sp)
        }
      }
    }
  }
  // Once the limit is reached, the frame and the focus hint are dropped and only the top row
  // remains.
  if (!isLimitReached) {
    // There is no limit case here because this block is skipped then; edit mode still overrides
    // the slot colour.
    val frameColor = if (editItem != null) Color(0xFFFBBF24).copy(alpha = 0.7f) else if (effectiveSlot == 0) Color.White.copy(alpha = 0.45f) else Color(0xFFFBB4A5).copy(alpha = 0.65f)
    // Slot 0 gets a 212×118 dp frame; any other slot gets a shorter 212×78 dp one.
    val frameHeight = if (effectiveSlot == 0) 118.dp else 78.dp
    // An empty Box used only to draw a rounded outline at the centre of the parent.
    Box(modifier = Modifier.align(Alignment.Center).size(212.dp, frameHeight).border(BorderStroke(1.5.dp, frameColor), RoundedCornerShape(16.dp)))
    Text(text = "화면 탭하여 초점 맞추기", modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp), color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp)
  }
}
