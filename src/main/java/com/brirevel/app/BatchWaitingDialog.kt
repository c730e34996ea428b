package com.brirevel.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Shown while the batch is analysed: overall progress, one card per product, and when the
 * analysis is done the way on to the review. "나중에 확인" leaves it running in the background.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun BatchWaitingDialog(
    vm: AppViewModel,
    onBackground: () -> Unit,
    onOpenFinishedReview: () -> Unit,
    onRequestReLogin: () -> Unit,
) {
    val context = LocalContext.current
    val items = vm.batchItems.filter { it.hasPhoto }
    val total = vm.batchTotalCount
    val finished = !vm.isBatchAnalyzing && total > 0 && vm.batchCompleteCount >= total
    val useCloud = vm.cloudAnalysis && AiConnection.read(context).ready
    val glowAlpha by rememberInfiniteTransition(label = "batchGlow").animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "batchGlowAlpha",
    )
    var inspect by remember { mutableStateOf<Pair<String, String>?>(null) }

    Dialog(onDismissRequest = onBackground) {
        Surface(shape = RoundedCornerShape(24.dp), color = Canvas) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (finished) {
                    (BatchWaitingDialogParts.completeCheckCircle as @Composable () -> Unit)()
                    (BatchWaitingDialogParts.completeTitle as @Composable () -> Unit)()
                    Surface(shape = RoundedCornerShape(12.dp), color = lime.copy(alpha = 0.35f)) {
                        (BatchWaitingDialogParts.registerPrompt as @Composable () -> Unit)()
                    }
                    Button(
                        onClick = onOpenFinishedReview,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = green),
                    ) {
                        Text("등록할 제품 확인하기 (${items.size}개)", fontWeight = FontWeight.Bold)
                    }
                } else {
                    Surface(shape = RoundedCornerShape(999.dp), color = green) {
                        (BatchWaitingDialogParts.scanningBadge as @Composable () -> Unit)()
                    }
                    Text(
                        "AI 제품 분석 중 (${vm.batchProgressIndex}/$total)",
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    LinearProgressIndicator(
                        progress = { if (total > 0) vm.batchCompleteCount.toFloat() / total else 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = green,
                        trackColor = lime.copy(alpha = 0.3f),
                    )
                }
                vm.batchAuthError?.let { message ->
                    Text(message, color = coral, fontSize = 13.sp)
                    Button(onClick = onRequestReLogin, colors = ButtonDefaults.buttonColors(containerColor = coral)) {
                        Text("다시 로그인", fontWeight = FontWeight.Bold)
                    }
                }
                vm.batchGeneralError?.let { message -> Text(message, color = coral, fontSize = 13.sp) }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                        BatchWaitingItemCard(
                            index = index,
                            item = item,
                            isCurrentlyAnalyzing = vm.isBatchAnalyzing && index == vm.batchProgressIndex - 1,
                            useCloud = useCloud,
                            glowAlpha = glowAlpha,
                            onInspectPhoto = { path, title -> inspect = path to title },
                        )
                    }
                }
                TextButton(onClick = onBackground) { Text("나중에 확인", color = muted, fontSize = 13.sp) }
            }
        }
    }

    inspect?.let { (path, title) ->
        PhotoInspectModal(path, title, buildInspectablePhotos(items)) { inspect = null }
    }
}
