package com.brirevel.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pieces of the batch item management dialog: the slot badge label and the
// callbacks that open the front or expiry date photo of an item for inspection.
@Composable
internal fun BatchItemSlotBadge(slotNumber: Int) {
    // The number is shown as given, so callers choose the numbering base.
    Text(
        text = "제품 #$slotNumber",
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = Green,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

internal fun inspectFrontPhoto(
    onInspectPhoto: (CapturedPhoto?, String) -> Unit,
    item: BatchDraftItem,
    slotNumber: Int
) {
    // The photo may be null and is passed on unchanged, so the viewer must handle a slot with no
    // front shot yet.
    onInspectPhoto(item.frontPhoto, "제품 #$slotNumber · 앞면(제품명)")
}

internal fun inspectDatePhoto(
    onInspectPhoto: (CapturedPhoto?, String) -> Unit,
    item: BatchDraftItem,
    slotNumber: Int
) {
    // Same slot prefix as the front title; only the suffix differs.
    onInspectPhoto(item.datePhoto, "제품 #$slotNumber · 유통기한")
}
