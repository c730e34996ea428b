/*
 * Holds fixed composable content for a bottom sheet's slots as private top-level lambdas, created
 * once when the file loads and reused wherever a slot is filled. The plain lambdas fit unscoped
 * slots, while the RowScope ones can only run inside a Row-scoped slot. None takes parameters, so
 * all texts, sizes and colors are set here.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the handle's color is replaced; its size and shape still come from BottomSheetDefaults.
 */
private val dragHandleLambda: @Composable () -> Unit = { BottomSheetDefaults.DragHandle(color = Color(0xFFD5DDD8)) }
private val undoRowLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and text share one tint and sit 4dp apart, so the pair reads as a single
        // compact undo control.
        Icon(Icons.AutoMirrored.Outlined.Undo, "실행 취소", Modifier.size(14.dp), tint = Ink)
        Text("실행 취소", color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

private val wineBoxLambda: @Composable () -> Unit = {
    Box(
        contentAlignment = Alignment.Center
    ) { Text("🍷", fontSize = 17.sp) }
}

/**
 * A single line with an ellipsis keeps this row one line high, however long the label gets.
 */
private val searchTextLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "무알콜·일반 식품인가요? 쿠팡에서 직접 검색",
        color = Ink,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

private val buyAgainRowLambda: @Composable RowScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons pass null descriptions, so the label is the only text announced for this row.
        Icon(Icons.Outlined.ShoppingBag, null, Modifier.size(18.dp), tint = Color.White)
        Text(
            text = "쿠팡에서 바로 다시 채우기",
            color = Color.White,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Partial alpha keeps the trailing external-link icon quieter than the white label.
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(15.dp), tint = Color.White.copy(alpha = 0.85f))
    }
}

/**
 * Muted is used here rather than White or Ink, so this option to decline looks secondary.
 */
private val keepShoppingLambda: @Composable RowScope.() -> Unit = {
    Text("괜찮아요, 나중에 살게요", color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}
