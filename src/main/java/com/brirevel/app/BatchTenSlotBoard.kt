/*
 * Lays out a fixed grid of slot tiles over a list of draft items, so each grid position shows the
 * item at the same list index and positions past the list's end show as empty tiles. The caller
 * passes the editing id and a busy flag; from these the board picks at most one empty tile to mark
 * as next and marks the tile whose item id matches the editing id. Slot taps and the clear-all
 * action go back through callbacks, and both are ignored while busy.
 */
package com.brirevel.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the ten-slot board: a header row with the hint text and a clear-all action,
// followed by a grid of slot tiles.
@Composable
internal fun BatchTenSlotBoard(
    itemsWithPhotos: List<BatchDraftItem>,
    editingItemId: String?,
    busy: Boolean,
    columns: Int = 5,
    rows: Int = 2,
    tileHeight: Dp = 63.dp,
    onRequestDiscardAll: () -> Unit,
    onSlotClick: (BatchDraftItem) -> Unit,
) {
    // One waiting item anywhere in the list is enough to remove the next-slot marker from the
    // whole board.
    val hasStep2Waiting = itemsWithPhotos.any { it.isStep2Waiting() }
    // The first empty slot is marked as next only when nothing is being edited or waiting.
    val activeEmptyIndex = if (editingItemId == null && !hasStep2Waiting && itemsWithPhotos.size < MAX_BATCH_ITEMS) {
        // Items fill slots from index 0 with no gaps, so the next slot is the list size; for
        // example, 3 items mark index 3, shown as slot 4.
        itemsWithPhotos.size
    } else {
        -1
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (rows > 2) 7.dp else 5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The fixed 24dp height keeps the grid in the same place whether or not the clear-all text
        // is shown.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "담은 제품 한눈에 보기",
                    color = ink,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = if (itemsWithPhotos.isEmpty()) "최대 10개" else "칸을 탭하면 확대·재촬영·삭제",
                    color = muted,
                    fontSize = 11.sp
                )
            }
            // Clear-all appears only when at least one item exists; while busy it stays visible
            // but ignores taps.
            if (itemsWithPhotos.isNotEmpty()) {
                Text(
                    text = "전체 비우기",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(enabled = !busy, onClick = onRequestDiscardAll)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = coral,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The grid always draws rows times columns tiles, whatever the list size; the defaults
        // give 10.
        repeat(rows) { rowIndex ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                repeat(columns) { colIndex ->
                    val index = rowIndex * columns + colIndex
                    // getOrNull returns null past the end of the list, so those tiles render empty
                    // instead of throwing.
                    val item = itemsWithPhotos.getOrNull(index)
                    BatchSlotTile(
                        slotNumber = index + 1,
                        item = item,
                        isEditingTarget = item != null && item.id == editingItemId,
                        isNextTurn = index == activeEmptyIndex,
                        modifier = Modifier
                            .weight(1f)
                            .height(tileHeight),
                        onClick = { if (item != null && !busy) onSlotClick(item) }
                    )
                }
            }
        }
    }
}
