/*
 * Builds the parts of a card for a stacked pantry entry and handles its taps. A shared
 * MutableState<Boolean> links them: the toggle flips it and the arrow box reads it, so the icon
 * and its spoken label change on the next recomposition. The photo preview and the open action
 * both use the stack's earliestProduct, so the card shows and opens the same product.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lambda bodies and composable helpers for the expiry-stacked product card: the expand toggle,
// the photo preview, the summary row, the total quantity label and the expand/collapse icon.

private fun toggleExpandedWithHaptics(haptics: HapticActions, isExpanded: MutableState<Boolean>) {
    // The haptic tick fires before the state flips, and each call inverts the value, so two quick
    // taps bring it back to where it started.
    haptics.tick()
    isExpanded.value = !isExpanded.value
}

@Composable
private fun StackedProductPhotoPreview(stacked: PantryItem.Stacked) {
    // Fills the parent with the earliest product's front photo, and tapping enlarges it; the
    // trailing lambda hands PhotoPreview a category icon.
    PhotoPreview(
        stacked.earliestProduct.frontPhoto,
        Modifier.fillMaxSize(),
        "${stacked.displayName} 미리보기",
        256,
        enlargeOnTap = true,
        title = stacked.displayName
    ) {
        CategoryIcon(stacked.category, size = 34.dp, emojiFontSize = 28.sp)
    }
}

@Composable
private fun StackedSummaryRow(stacked: PantryItem.Stacked) {
    Row(
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "\uD83C\uDFB4 기한",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
        // The text prints distinctDateCount exactly as given, with no plural or zero handling.
        Text(
            text = "${stacked.distinctDateCount}개 겹침",
            color = Color(0xFFFBBF24),
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Black
        )
    }
}

@Composable
private fun StackedTotalQuantityText(totalQty: Int) {
    // The quantity is printed as passed in; nothing is summed here, so the caller must supply the
    // stack's total.
    Text(
        text = "총 ${totalQty}개",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF334155),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun StackedExpandToggleBox(isExpanded: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.Center) {
        // The icon and its content description come from one state read, so they always agree: an
        // up arrow while expanded and a down arrow while collapsed.
        Icon(
            imageVector = if (isExpanded.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
            contentDescription = if (isExpanded.value) "접기" else "펼치기",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF334155)
        )
    }
}

/**
 * Only the earliest product reaches onOpen, the same one the photo preview shows.
 */
private fun openEarliestProduct(onOpen: (Product) -> Unit, stacked: PantryItem.Stacked) =
    onOpen(stacked.earliestProduct)
