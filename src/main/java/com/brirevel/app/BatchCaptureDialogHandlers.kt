/*
 * Routes batch capture dialog events into its state holders (discard-all flag, managed item id,
 * inspected photo pair, editing target) and forwards item changes to AppViewModel. Picking an item
 * stores its id, and each action on that item ends by clearing the id again. Edit requests move
 * the item into the editing target as (id, slot, path). The discard-all flow raises a flag, and
 * its confirmation clears the batch, lowers the flag and then calls onDismiss.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlin.Triple

// Event handlers and small composables of the batch capture dialog. The state
// accessors they use (currentShutterHand, setDiscardAll, setInspectPhoto,
// setManageItemId, currentEditingTarget, setEditingTarget) are declared
// alongside the dialog itself.
internal fun onShutterHandToggle(
    context: Context,
    haptics: HapticActions,
    shutterHand: State<CameraShutterHand>,
) {
    // toggled() gives the opposite of the hand read from state, and that new value is what gets
    // stored, ticked and announced.
    val next = currentShutterHand(shutterHand).toggled()
    CameraShutterHand.set(context, next)
    haptics.tick()
    // The message is chosen by next.isLeft(), so it names the newly chosen hand rather than the
    // previous one.
    Toast.makeText(
        context,
        if (next.isLeft()) "왼손 촬영 모드로 바꿨어요 (셔터 좌측)" else "오른손 촬영 모드로 바꿨어요 (셔터 우측)",
        Toast.LENGTH_SHORT,
    ).show()
}

/**
 * Only onDiscardAllCancelled, onContinueCapturingChosen and onDiscardAllConfirmed set this flag
 * back to false.
 */
internal fun onDiscardAllRequested(discardAll: MutableState<Boolean>) {
    setDiscardAll(discardAll, true)
}

internal fun onManageItemPicked(manageItemId: MutableState<String?>, item: BatchDraftItem) {
    setManageItemId(manageItemId, item.id)
}

/**
 * Writes the same true value as onDiscardAllRequested.
 */
internal fun onDiscardAllRequestedAgain(discardAll: MutableState<Boolean>) {
    setDiscardAll(discardAll, true)
}

internal fun onManageItemPickedAgain(manageItemId: MutableState<String?>, item: BatchDraftItem) {
    setManageItemId(manageItemId, item.id)
}

internal fun onManageItemCleared(manageItemId: MutableState<String?>) {
    setManageItemId(manageItemId, null)
}

internal fun onInspectPhotoRequested(
    inspectPhoto: MutableState<Pair<String, String>?>,
    path: String,
    title: String,
) {
    setInspectPhoto(inspectPhoto, path to title)
}

// The editing target is (item id, photo slot, photo path); slot 0 is the front photo.
internal fun onFrontPhotoEditRequested(
    managedItem: BatchDraftItem,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    manageItemId: MutableState<String?>,
) {
    // The path is read from frontPhoto now, so later changes to the item leave this target's path
    // as it was.
    setEditingTarget(editingTarget, Triple(managedItem.id, 0, managedItem.frontPhoto))
    setManageItemId(manageItemId, null)
}

// Slot 1 is the date photo.
internal fun onDatePhotoEditRequested(
    managedItem: BatchDraftItem,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    manageItemId: MutableState<String?>,
) {
    setEditingTarget(editingTarget, Triple(managedItem.id, 1, managedItem.datePhoto))
    setManageItemId(manageItemId, null)
}

internal fun onSkipDatePhotoRequested(
    vm: AppViewModel,
    managedItem: BatchDraftItem,
    manageItemId: MutableState<String?>,
) {
    vm.skipBatchDatePhoto(managedItem.id)
    setManageItemId(manageItemId, null)
}

internal fun onRemoveItemRequested(
    managedItem: BatchDraftItem,
    vm: AppViewModel,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    manageItemId: MutableState<String?>,
) {
    // The editing target is cleared only when it belongs to the removed item: with target ("a", 1,
    // path), removing "a" clears it and removing "b" keeps it. This runs before removeBatchItem so
    // the target never points at a removed id.
    val currentEditing = currentEditingTarget(editingTarget)
    if (currentEditing?.first == managedItem.id) {
        setEditingTarget(editingTarget, null)
    }
    vm.removeBatchItem(managedItem.id)
    setManageItemId(manageItemId, null)
}

internal fun onDiscardAllCancelled(discardAll: MutableState<Boolean>) {
    setDiscardAll(discardAll, false)
}

@Composable
internal fun DiscardAllText(itemsWithPhotos: List<BatchDraftItem>) {
    // The count comes from itemsWithPhotos.size, so with 3 items the sentence opens with 3.
    Text(
        "현재 담은 " + itemsWithPhotos.size +
            "개 제품의 사진이 모두 삭제됩니다.\n등록을 진행하려면 [계속 촬영] 후 하단의 AI 분석 시작 버튼을 눌러주세요.",
    )
}

@Composable
internal fun DiscardAllConfirmButton(
    vm: AppViewModel,
    onDismiss: () -> Unit,
    discardAll: MutableState<Boolean>,
) {
    // The click lambda is rebuilt only when vm or onDismiss changes; discardAll is not a key.
    TextButton(
        onClick = remember(vm, onDismiss) { { onDiscardAllConfirmed(vm, onDismiss, discardAll) } },
    ) {
        Text("삭제")
    }
}

internal fun onDiscardAllConfirmed(
    vm: AppViewModel,
    onDismiss: () -> Unit,
    discardAll: MutableState<Boolean>,
) {
    // The batch is cleared and the flag lowered before onDismiss, so the caller's dismissal runs
    // after this state is reset.
    vm.clearBatch()
    setDiscardAll(discardAll, false)
    onDismiss()
}

@Composable
internal fun DiscardAllDismissButton(discardAll: MutableState<Boolean>) {
    // With no keys, remember keeps the first lambda for as long as this button stays in
    // composition.
    TextButton(
        onClick = remember { { onContinueCapturingChosen(discardAll) } },
    ) {
        Text("계속 촬영")
    }
}

internal fun onContinueCapturingChosen(discardAll: MutableState<Boolean>) {
    setDiscardAll(discardAll, false)
}

internal fun onInspectPhotoDismissed(inspectPhoto: MutableState<Pair<String, String>?>) {
    // Storing null drops the (path, title) pair.
    setInspectPhoto(inspectPhoto, null)
}
