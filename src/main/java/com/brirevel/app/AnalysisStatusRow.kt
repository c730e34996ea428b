/*
 * Shows a banner for pending batch-captured products, with three states: login paused, some
 * products analyzed, or none analyzed yet. Each icon, text, color and button checks isAuthPaused
 * before hasAnalyzedAny, so the paused state wins whenever both are true. The callbacks supplied
 * by the caller handle the actions. In the paused case, the button also calls
 * vm.notifySessionRestricted with vm.batchAuthError.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Status row for batch-captured products that are still pending analysis or saving.
@Composable
private fun AnalysisStatusRow(
    isAuthPaused: Boolean,
    hasAnalyzedAny: Boolean,
    vm: AppViewModel,
    onBatchAdding: () -> Unit,
    onBatchWaiting: () -> Unit,
    onBatchReview: () -> Unit,
    pendingBatchCount: Int
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Priority example: if isAuthPaused and hasAnalyzedAny are both true, the lock icon shows,
        // not the sparkle.
        Text(if (isAuthPaused) "🔐" else if (hasAnalyzedAny) "✨" else "📷", fontSize = 16.sp)
        // weight(1f) gives the text column the remaining width, which pushes the buttons to the
        // row's end.
        Column(Modifier.weight(1f)) {
            // The headline shows pendingBatchCount in all three variants, exactly as passed, zero
            // included.
            Text(
                if (isAuthPaused) "로그인 만료로 분석 일시 중지 (${pendingBatchCount}개)"
                else if (hasAnalyzedAny) "저장 대기 중인 분석 제품 ${pendingBatchCount}개"
                else "촬영해 둔 제품 ${pendingBatchCount}개 대기 중",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The subtitle has only two variants because the analyzed and not-analyzed states
            // share one text; it is cut to one line with an ellipsis.
            Text(
                if (isAuthPaused) "다시 로그인하면 촬영한 사진을 바로 이어서 분석해요"
                else "이어서 촬영하거나 보관함에 바로 저장할 수 있어요",
                color = if (isAuthPaused) Color(0xFFFFD8CC) else lime,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // While paused, the continue-capturing shortcut is hidden and only the re-login button
        // remains.
        if (!isAuthPaused) {
        Surface(onClick = onBatchAdding, shape = RoundedCornerShape(8.dp), color = Color.White.copy(0.14f)) {
            Text("계속 촬영", modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        }
        // When paused, onBatchWaiting runs first, then the notification; orEmpty turns a null
        // batchAuthError into an empty string. Otherwise the button opens review if anything is
        // analyzed, or else repeats the first button's onBatchAdding.
        Surface(
            onClick = { if (isAuthPaused) { onBatchWaiting(); vm.notifySessionRestricted(vm.batchAuthError.orEmpty()) } else if (hasAnalyzedAny) onBatchReview() else onBatchAdding() },
            shape = RoundedCornerShape(8.dp),
            color = if (isAuthPaused) Color(0xFFFFE4DC) else lime
        ) {
            // The label and colors follow the same branch order as onClick, so each label matches
            // the action it triggers.
            Text(if (isAuthPaused) "다시 로그인" else if (hasAnalyzedAny) "검토·저장" else "이어하기", modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp), color = if (isAuthPaused) coral else green, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
