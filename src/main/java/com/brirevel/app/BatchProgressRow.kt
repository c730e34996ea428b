/*
 * Draws a progress row for the batch analysis from the view model's batch counters and current
 * item name, and picks which batch screen flag to raise next. The row only reads view model state,
 * while routeBatchState sets exactly one of three flags, checking the pause before analyzed
 * results.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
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

// Progress row shown while the batch AI analysis runs.
@Composable
fun BatchProgressRow(vm: AppViewModel) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Lime, strokeWidth = 2.dp)
        // weight(1f) lets the text column take the leftover width, pushing the lime square to the
        // row's end.
        Column(Modifier.weight(1f)) {
            // Shows the two counters exactly as stored, for example 3 of 10 as "(3/10)", with no
            // clamping.
            Text(
                "🤖 AI 제품 분석 진행 중 (${vm.batchProgressIndex}/${vm.batchTotalCount})",
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            // An empty or whitespace-only name falls back to the fixed placeholder, and the line
            // is cut with an ellipsis.
            Text(
                if (vm.batchCurrentName.isNotBlank()) vm.batchCurrentName else "제품 정보를 분석하고 있어요",
                color = Lime, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Surface(shape = RoundedCornerShape(8.dp), color = Lime) {
            // The empty padded box gives the lime surface its size.
            Box(Modifier.padding(10.dp))
        }
    }
}

// Enters waiting while the session is paused, review once anything was analyzed, adding otherwise.
private fun routeBatchState(
    isAuthPaused: Boolean, vm: AppViewModel,
    hasAnalyzedAny: Boolean, batchWaiting: MutableState<Boolean>,
    batchReview: MutableState<Boolean>, batchAdding: MutableState<Boolean>
) {
    when {
        // Pause wins even when items were analyzed, and a null batchAuthError is passed on as an
        // empty string.
        isAuthPaused -> {
            batchWaiting.value = true
            vm.notifySessionRestricted(vm.batchAuthError ?: "")
        }
        // Only the chosen flag becomes true, and the other two are left unchanged.
        hasAnalyzedAny -> batchReview.value = true
        else -> batchAdding.value = true
    }
}
