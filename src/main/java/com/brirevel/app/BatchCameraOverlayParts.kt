/*
 * Builds the Compose pieces of the batch camera overlay: a label row that says what the next
 * capture is for, a torch icon that mirrors the controller's torch state, and two click helpers.
 * The label row takes its data from parameters and a shared editing-target state. The click
 * helpers only forward to the controller or to the given callback.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlashlightOff
import androidx.compose.material.icons.outlined.FlashlightOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Triple

/**
 * Shows exactly one message. Editing an existing item comes first, then the full-batch notice,
 * then guidance for the active product's front or date slot.
 */
@Composable
internal fun EditTargetLabelRow(
    editItem: BatchDraftItem?,
    editItemNumber: Int,
    editSlot: Int,
    isLimitReached: Boolean,
    effectiveSlot: Int,
    activeProductNumber: Int,
    editingTargetDelegate: MutableState<Triple<String, Int, String>?>
) {
    Row(
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Branch order matters. An edit in progress shows its label even when the limit is
        // reached.
        when {
            editItem != null -> {
                // Reading the state's value during composition ties this row to changes in the
                // editing target.
                val editingTarget = editingTargetDelegate.value
                // No stored text for this slot yet means a new capture rather than a retake
                val isAdd = editingTarget?.third.isNullOrBlank()
                // A slot of 0 gives the front-side wording and any other slot gives the date
                // wording. For example, item 3, slot 1 and a blank third field produce "#3", the
                // date word, and the add-capture word.
                Text(
                    "🎯 #$editItemNumber ${if (editSlot == 0) "앞면" else "유통기한"} ${if (isAdd) "추가 촬영" else "재촬영"}",
                    color = Color(0xFFFDE68A), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
            isLimitReached -> {
                Text(
                    "✅ 10개 촬영 완료! 분석 버튼을 눌러주세요",
                    color = Color(0xFFA8DEC9), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
            // The else branch covers every other slot value, not just 1.
            effectiveSlot == 0 -> {
                Text("🏷️ #$activeProductNumber 앞면", color = Color(0xFF95E1B8), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                Text("제품명을 비춰주세요", color = Color.White, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            else -> {
                Text("📅 #$activeProductNumber 기한", color = Color(0xFFFBB4A5), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                Text("날짜를 가까이 비춰주세요", color = Color.White, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

internal fun toggleTorchClick(controller: InAppCameraController) {
    controller.toggleTorch()
}

@Composable
internal fun TorchToggleIcon(controller: InAppCameraController) {
    Box(contentAlignment = Alignment.Center) {
        // Both the icon and the tint come from the same torchEnabled read.
        val icon = if (controller.torchEnabled) Icons.Outlined.FlashlightOn else Icons.Outlined.FlashlightOff
        val iconTint = if (controller.torchEnabled) Color(0xFF1A211E) else Color.White
        Icon(
            imageVector = icon,
            contentDescription = "조명 켜기/끄기",
            modifier = Modifier.size(18.dp),
            tint = iconTint
        )
    }
}

/**
 * Runs the callback as given, with no checks of its own.
 */
internal fun externalCameraFallbackClick(handleExternalCameraFallback: () -> Unit) {
    handleExternalCameraFallback()
}
