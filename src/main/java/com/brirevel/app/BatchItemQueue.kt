/*
 * Lists the batch's draft items in a scrolling column, one 63 dp tile per item, numbered from 1 by
 * list position. The tile whose id matches currentlyEditingItem is marked as the editing target. A
 * tap opens the manage view for that item's id, unless vm.busy is set.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The batch queue as a scrolling list: one slot tile per captured product, the re-shoot target
 * marked. A tap opens the product's manage dialog.
 */
@Composable
fun itemQueue(
    vm: AppViewModel,
    items: List<BatchDraftItem>,
    lazyListState: LazyListState,
    currentlyEditingItem: BatchDraftItem?,
    step2WaitingItem: BatchDraftItem?,
    setCurrentlyEditingItem: (BatchDraftItem?) -> Unit,
    shutterHand: CameraShutterHand,
    setInspectPhoto: (Pair<String, String>?) -> Unit,
    onLaunchCamera: (String, Int) -> Unit,
    onAddExtraPhotos: (String) -> Unit,
    onOpenManage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(state = lazyListState, modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keying by id keeps each tile's composition with its item when the list changes. The slot
        // number comes from the index, so deleting the second item moves every later tile down by
        // one.
        itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
            BatchSlotTile(
                slotNumber = index + 1,
                item = item,
                isEditingTarget = item.id == currentlyEditingItem?.id,
                isNextTurn = false,
                modifier = Modifier.fillMaxWidth().height(63.dp),
                onClick = { if (!vm.busy) onOpenManage(item.id) }
            )
        }
    }
}
