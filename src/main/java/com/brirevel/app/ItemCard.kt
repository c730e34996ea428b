/*
 * Renders one pantry entry as a tappable card, choosing the layout by the entry's variant. A
 * single item goes to ProductCard with its click and consume callbacks. A stacked item goes to
 * StackedProductDeck, which takes an expiry label and a day count from the stack's earliest
 * product. The deck then classifies the stack as expired, urgent or normal and styles the
 * background and border from that. StackedProductRow draws the summary texts, the colored badge
 * and a chevron from the values the deck passes in, so the status is worked out in one place.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Of the memo, favorite and edit parameters, only the stacked branch receives them; a single item
 * is shown with no delete action.
 */
@Composable
fun ItemCard(
    item: PantryItem,
    today: LocalDate,
    modifier: Modifier = Modifier,
    fridgeMemo: String = "",
    freezerMemo: String = "",
    isFavorite: Boolean = false,
    onFavoriteToggle: (() -> Unit)? = null,
    onClick: () -> Unit = {},
    onEdit: (() -> Unit)? = null,
    onMemoSave: ((scope: String, memo: String) -> Unit)? = null,
    onMemoDelete: ((scope: String) -> Unit)? = null,
    onToggleConsumed: ((productId: String) -> Unit)? = null
) {
    when (item) {
        is PantryItem.Single -> ProductCard(
            product = item.product,
            onOpen = { onClick() },
            onDelete = null,
            modifier = modifier,
            onConsume = onToggleConsumed?.let { toggle -> { p: Product -> toggle(p.id) } },
        )
        is PantryItem.Stacked -> StackedProductDeck(
            parent = item,
            today = today,
            modifier = modifier,
            fridgeMemo = fridgeMemo,
            freezerMemo = freezerMemo,
            isFavorite = isFavorite,
            onFavoriteToggle = onFavoriteToggle,
            onClick = onClick,
            onEdit = onEdit,
            onMemoSave = onMemoSave,
            onMemoDelete = onMemoDelete,
            onToggleConsumed = onToggleConsumed
        )
    }
}

@Composable
fun StackedProductDeck(
    parent: PantryItem.Stacked,
    today: LocalDate,
    modifier: Modifier = Modifier,
    fridgeMemo: String = "",
    freezerMemo: String = "",
    isFavorite: Boolean = false,
    onFavoriteToggle: (() -> Unit)? = null,
    onClick: () -> Unit = {},
    onEdit: (() -> Unit)? = null,
    onMemoSave: ((scope: String, memo: String) -> Unit)? = null,
    onMemoDelete: ((scope: String) -> Unit)? = null,
    onToggleConsumed: ((productId: String) -> Unit)? = null
) {
    var isExpanded by rememberSaveable { mutableStateOf(false) }

    // The earliest product decides the whole card's status. An empty expiry string is replaced by
    // a fixed placeholder text instead of a formatted date.
    val expStr = parent.earliestProduct.expiry.toString().takeIf { it.isNotEmpty() }?.let { formatDate(it) } ?: "미입력"
    val days = parent.earliestProduct.expiry.toString().let {
        // Signed day count from today to expiry: positive before it, negative after. If the expiry
        // string does not parse as an ISO date, the count falls back to 0, which the checks below
        // treat as urgent.
        runCatching { ChronoUnit.DAYS.between(today, LocalDate.parse(it)).toInt() }.getOrDefault(0)
    }
    // The two ranges don't overlap: days = 0 (expiring today) and 3 are urgent, 4 is normal, -1 is
    // expired.
    val isUrgent = days in 0..3
    val isExpired = days < 0

    // Only expired stacks get a tinted background; urgent and normal both stay white, so urgency
    // shows only through the border and badge.
    val bgTint = when {
        isExpired -> coral.copy(alpha = 0.08f)
        isUrgent -> Color.White
        else -> Color.White
    }
    val border = when {
        isExpired -> coral
        isUrgent -> Color(0xFFFBC624)
        else -> Line
    }
    // Both flagged states get the thicker border.
    val borderWidth = if (isExpired || isUrgent) 1.5.dp else 1.dp

    // The whole surface is the click target and forwards onClick.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = bgTint,
        shadowElevation = 0.dp,
        border = BorderStroke(borderWidth, border),
        onClick = onClick
    ) {
        StackedProductRow(
            isExpired = isExpired,
            isUrgent = isUrgent,
            expStr = expStr,
            stacked = parent,
            days = days
        )
    }
}

// Summary row of a stacked product: expiry texts on the left, days-left badge and chevron on the right.
@Composable
fun StackedProductRow(
    isExpired: Boolean,
    isUrgent: Boolean,
    expStr: String,
    stacked: PantryItem.Stacked,
    days: Int
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the expiry texts take all width left after the badge and chevron, which
        // keeps those at the right edge.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = when {
                    isExpired -> "⚠️ 기한 경과"
                    isUrgent -> "⚡ 가장 급한 기한"
                    else -> "⏱️ 1차 소비 권장"
                },
                color = if (isExpired) coral else if (isUrgent) Color(0xFFC2410C) else green,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text("$expStr 까지", color = ink, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
            // The storage label comes from the earliest product, the same product that supplies
            // the date.
            Text("· ${stacked.earliestProduct.storage.label}", color = muted, fontSize = 10.5.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = when {
                    isExpired -> coral
                    isUrgent -> Color(0xFFEA580C)
                    else -> green
                }
            ) {
                // Badge text is formatSmartDaysLeft applied to the same signed day count, so an
                // unparseable expiry shows whatever that function renders for 0.
                Text(
                    text = formatSmartDaysLeft(days),
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = "상세 보기",
                modifier = Modifier.size(16.dp),
                tint = muted
            )
        }
    }
}
