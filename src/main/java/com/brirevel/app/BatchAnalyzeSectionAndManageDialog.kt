/*
 * Builds Compose pieces for batch capture: a numbered slot label, the bottom section that gates
 * and launches AI analysis after an ad, and a dialog wrapper for managing one captured item. The
 * bottom section works out its hint text, button content and enabled state from the captured
 * count, an optional waiting slot number and two busy flags. It only forwards clicks to
 * onStartAnalysis. The manage dialog hosts its content in a Compose Dialog and passes every
 * callback through, so the caller decides what dismissal and each item action do.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Slot number label shown on a batch slot tile; dark text when the slot is being edited.
@Composable
private fun BatchSlotNumberLabel(slotNumber: Int, isEditingTarget: Boolean) {
    val textColor = if (isEditingTarget) Color(0xFF1A211E) else Color.White
    Text(
        "#$slotNumber",
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = textColor,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 9.5.sp
    )
}

@Composable
internal fun BatchBottomAnalyzeSection(
    capturedCount: Int,
    step2WaitingNumber: Int?,
    busy: Boolean,
    isStartingAd: Boolean,
    onStartAnalysis: () -> Unit
) {
    // With zero captures the button is disabled and the first-shot hint is chosen. A negative
    // count behaves the same way.
    val canStart = capturedCount > 0
    // Branch order matters: with no captures, the capture prompt wins even when step2WaitingNumber
    // is set. For example, capturedCount 3 with step2WaitingNumber 2 shows the date-shooting hint
    // for slot 2, while a null waiting number shows the ad-analysis hint naming 3 products.
    val hint = when {
        !canStart -> "위 카메라로 첫 제품을 찍으면 1번 칸부터 순서대로 담겨요"
        step2WaitingNumber != null -> "📅 #${step2WaitingNumber}번째 기한 촬영 중 · 지금 바로 광고 시청 후 AI 분석 가능"
        else -> "💡 짧은 광고 시청 동안 AI가 ${capturedCount}개 제품의 품목과 기한을 정밀 분석해요"
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The hint is limited to one ellipsized line so that a long message never pushes the
        // button down. The waiting-date case is also emphasized by colour and weight.
        Text(
            text = hint,
            color = if (step2WaitingNumber != null) Coral else Muted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            fontWeight = if (step2WaitingNumber != null) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = onStartAnalysis,
            enabled = canStart && !busy && !isStartingAd,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Green,
                disabledContainerColor = Color(0xFFD7DFDA),
                disabledContentColor = Muted
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp)
        ) {
            // isStartingAd is checked first so the spinner and preparing label show while the
            // button is disabled. When busy is true on its own, the normal label stays and only
            // the click is blocked.
            when {
                isStartingAd -> {
                    CircularProgressIndicator(modifier = Modifier.size(19.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("광고 및 분석 준비 중…", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                canStart -> {
                    Icon(Icons.Outlined.PlayCircleOutline, null, Modifier.size(19.dp))
                    Spacer(Modifier.width(7.dp))
                    Text("광고 보고 ${capturedCount}개 AI 분석 시작하기", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
                else -> {
                    Text("제품을 1개 이상 촬영해 주세요", fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
internal fun BatchItemManageDialog(
    item: BatchDraftItem,
    slotNumber: Int,
    onDismiss: () -> Unit,
    onInspectPhoto: (String, String) -> Unit,
    onRetakeFront: () -> Unit,
    onShootOrRetakeDate: () -> Unit,
    onMarkDateSkipped: () -> Unit,
    onDelete: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        // The arguments are positional and in a different order from this function's parameters.
        // Any change to the content function's signature must keep this call matched to it.
        BatchItemManageDialogContent(
            item,
            onMarkDateSkipped,
            onDismiss,
            slotNumber,
            onInspectPhoto,
            onRetakeFront,
            onShootOrRetakeDate,
            onDelete
        )
    }
}
