package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Single-product capture: a front photo and a date photo (each through [onCapture] with slot 0 or
 * 1), then online analysis, on-device reading or manual entry. The review opens once an analysis
 * result arrives.
 */
@Composable
fun CaptureDialog(
    vm: AppViewModel,
    onClose: () -> Unit,
    onCapture: (Int) -> Unit,
    onAnalyze: () -> Unit,
    onOpenReview: () -> Unit,
    onLocal: () -> Unit,
    onManual: () -> Unit,
    contextLabel: String?,
) {
    // onAnalyze passes no completion, so the review opens when the result lands in the view model.
    val result = vm.analysis
    LaunchedEffect(result) { if (result != null) onOpenReview() }

    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(24.dp), color = canvas) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("제품 등록", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (!contextLabel.isNullOrBlank()) {
                    Text("🛒 상비템 [$contextLabel] 촬영", color = green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Text("제품 앞면과 기한 표시를 차례로 찍어 주세요.", color = muted, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CaptureSlot("01 제품 앞면", "앞면 촬영", vm.front, !vm.busy, Modifier.weight(1f)) { onCapture(0) }
                    CaptureSlot("02 기한 표시", "기한 촬영", vm.datePhoto, !vm.busy, Modifier.weight(1f)) { onCapture(1) }
                }
                if (vm.busy) {
                    Text(if (vm.readingLocally) "⏳ 휴대폰에서 글자를 읽는 중..." else "⏳ AI가 사진을 분석하는 중...", color = ink, fontSize = 13.sp)
                }
                vm.error?.let { Text(it, color = coral, fontSize = 13.sp) }
                Button(
                    onClick = onAnalyze,
                    enabled = vm.front.isNotBlank() && !vm.busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = green),
                ) { Text("AI 분석하기", fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = onLocal, enabled = vm.front.isNotBlank() && !vm.busy, modifier = Modifier.fillMaxWidth()) {
                    Text("휴대폰에서 글자 읽기")
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = onManual, enabled = !vm.busy) { Text("직접 입력", color = green) }
                    TextButton(onClick = onClose, enabled = !vm.busy) { Text("닫기", color = muted) }
                }
            }
        }
    }
}

@Composable
private fun CaptureSlot(title: String, action: String, path: String, enabled: Boolean, modifier: Modifier, onShoot: () -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Box(
            Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(12.dp)).background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            if (path.isNotBlank()) PhotoPreview(path, Modifier.fillMaxSize(), title, 300, ContentScale.Crop)
            else Text("사진 없음", color = muted, fontSize = 11.sp)
        }
        OutlinedButton(onClick = onShoot, enabled = enabled, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, green)) {
            Text("📷 " + (if (path.isBlank()) action else "다시 찍기"), fontSize = 12.sp, color = green)
        }
    }
}

/**
 * Offered when online analysis fails for a reason other than the account: read the photos on the
 * phone, try the server again, or fill in the editor by hand.
 */
@Composable
fun AnalysisFallbackDialog(
    problem: AnalysisProblem,
    onFallback: () -> Unit,
    onRetry: () -> Unit,
    onManual: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(problem.title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(problem.explanation)
                TextButton(onClick = onManual) { Text("직접 입력하기", color = muted) }
            }
        },
        confirmButton = { TextButton(onClick = onFallback) { Text("휴대폰에서 글자 읽기", color = green, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onRetry) { Text("다시 시도") } },
    )
}
