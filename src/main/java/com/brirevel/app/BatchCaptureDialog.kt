/*
 * Runs a batch photo-capture flow inside a full-width dialog. From the view model's batch items it
 * works out which product and which slot the next shot fills, where slot 0 is the front photo and
 * slot 1 the date photo. Captures, camera fallback, closing and ad-gated analysis go to helper
 * functions that receive these values and the shared mutable state. Child dialogs change that
 * state, such as the retake target, the managed item or the discard flag, and the next
 * recomposition recomputes slot and product number.
 */
package com.brirevel.app

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File

/**
 * Cap on photographed items; it gates auto-adding drafts, sets the limit flag and clamps the next
 * product number.
 */
internal const val MAX_BATCH_ITEMS = 10

@Composable
fun BatchCaptureDialog(
    vm: AppViewModel,
    onDismiss: () -> Unit,
    onLaunchCamera: (itemId: String, slot: Int) -> Unit,
    onProceedToReview: () -> Unit,
    onManualDirect: () -> Unit = {},
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    val activity = remember(context) { context.findActivity() }
    val shutterHand = CameraShutterHand.rememberState()
    val discardAll = remember { mutableStateOf(false) }
    // Path and title of the photo shown in the inspect modal; null hides it.
    val inspectPhoto = remember { mutableStateOf<Pair<String, String>?>(null) }
    val manageItemId = remember { mutableStateOf<String?>(null) }
    // (itemId, slot, photo path before the retake)
    val editingTarget = remember { mutableStateOf<Triple<String, Int, String>?>(null) }
    val isStartingAd = remember { mutableStateOf(false) }

    val model = vm
    val batchItems = model.batchItems
    val readyToReview = batchItems.any { it.hasPhoto }
    val itemsWithPhotos = batchItems.filter { it.hasPhoto }
    val step2WaitingItem = batchItems.firstOrNull { it.isStep2Waiting() }
    val emptyDraftItem = batchItems.firstOrNull { !it.hasPhoto }
    // Adds a draft only when nothing is pending. For example, with 3 photographed items, none
    // waiting for step 2 and no empty item, one is added; then emptyDraftItem is non-null, so no
    // second one follows.
    LaunchedEffect(itemsWithPhotos.size, step2WaitingItem?.id, emptyDraftItem?.id) {
        if (itemsWithPhotos.size < MAX_BATCH_ITEMS && step2WaitingItem == null && emptyDraftItem == null) {
            vm.addBatchItem()
        }
    }
    // Drop the edit target once its item is gone or the targeted slot holds a new photo.
    LaunchedEffect(model.batchItems) {
        // Without a retake in progress there is nothing to check.
        val target = editingTarget.value ?: return@LaunchedEffect
        val (targetId, targetSlot, originalPath) = target
        val targetItem = vm.batchItems.find { it.id == targetId }
        if (targetItem == null) {
            editingTarget.value = null
        } else {
            val current = if (targetSlot == 0) targetItem.frontPhoto else targetItem.datePhoto
            // A blank slot or an unchanged path means the retake has not produced a new photo yet,
            // so the target stays.
            if (current.isNotBlank() && current != originalPath) editingTarget.value = null
        }
    }
    val editTarget = editingTarget.value
    // The target is looked up only among photographed items, so a target without any photo yields
    // a null editItem.
    val editItem = editTarget?.let { itemsWithPhotos.find { it.id == editTarget.first } }
    val editSlot = editTarget?.second ?: 0
    // 1-based position among photographed items, falling back to 1 when nothing is being edited.
    val editItemNumber = editItem?.let { itemsWithPhotos.indexOfFirst { it.id == editItem.id } + 1 } ?: 1
    // The limit blocks only new products; a retake or a pending date photo can still be shot at
    // the cap.
    val isLimitReached = editingTarget.value == null && step2WaitingItem == null && itemsWithPhotos.size >= MAX_BATCH_ITEMS
    // Precedence is retake slot, then the date slot of a waiting item, then the front slot of a
    // new item.
    val effectiveSlot = if (editItem != null) editSlot else if (step2WaitingItem != null) 1 else 0
    val activeProductNumber = when {
        editItem != null -> editItemNumber
        // maxOf turns a not-found index (-1 + 1 = 0) into 1. In the else branch, 4 photographed
        // items give 5, while 10 stay at 10.
        step2WaitingItem != null -> maxOf(itemsWithPhotos.indexOfFirst { it.id == step2WaitingItem.id } + 1, 1)
        else -> minOf(itemsWithPhotos.size + 1, MAX_BATCH_ITEMS)
    }

    // Shared by the dialog's dismiss request and the content's own close action.
    val requestClose: () -> Unit = {
        closeBatchRequest(model, itemsWithPhotos, onDismiss, isStartingAd, editingTarget, discardAll)
    }

    val startBatchAnalysisWithAd: () -> Unit = {
        startAnalysisWithAd(readyToReview, model, activity != null, activity, onProceedToReview, isStartingAd, editingTarget, context)
    }

    val handlePhotoCaptured: (File) -> Unit = { file ->
        handlePhotoCaptured(
            editItem,
            model,
            editSlot,
            context,
            editItemNumber,
            step2WaitingItem,
            itemsWithPhotos,
            emptyDraftItem,
            editingTarget,
            file,
        )
    }

    val handleExternalCameraFallback: () -> Unit = {
        launchCameraFallback(
            editItem,
            onLaunchCamera,
            editSlot,
            step2WaitingItem,
            itemsWithPhotos,
            emptyDraftItem,
            model,
            context,
        )
    }

    Dialog(
        onDismissRequest = requestClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        batchDialogContent(
            handlePhotoCaptured,
            handleExternalCameraFallback,
            vm,
            isLimitReached,
            effectiveSlot,
            activeProductNumber,
            editItem,
            editSlot,
            step2WaitingItem,
            itemsWithPhotos,
            haptics,
            context,
            shutterHand,
            isStartingAd,
            editingTarget,
            editItemNumber,
            requestClose,
            onManualDirect,
            startBatchAnalysisWithAd,
            discardAll,
            manageItemId,
        )
    }

    // Per-item manage dialog.
    val manageItem = manageItemId.value?.let { id -> itemsWithPhotos.find { it.id == id } }
    if (manageItem != null) {
        val manageItemNumber = itemsWithPhotos.indexOfFirst { it.id == manageItem.id } + 1
        // The retake callbacks store the slot's current path so the effect above can tell when a
        // new photo replaced it.
        BatchItemManageDialog(
            item = manageItem,
            slotNumber = manageItemNumber,
            onDismiss = { manageItemId.value = null },
            onInspectPhoto = { path, title -> onInspectPhotoRequested(inspectPhoto, path, title) },
            onRetakeFront = {
                editingTarget.value = Triple(manageItem.id, 0, manageItem.frontPhoto)
                manageItemId.value = null
            },
            onShootOrRetakeDate = {
                editingTarget.value = Triple(manageItem.id, 1, manageItem.datePhoto)
                manageItemId.value = null
            },
            onMarkDateSkipped = { onSkipDatePhotoRequested(vm, manageItem, manageItemId) },
            onDelete = {
                vm.removeBatchItem(manageItem.id)
                editingTarget.value = null
                manageItemId.value = null
            },
        )
    }

    // Confirmation before discarding the whole batch.
    if (discardAll.value) {
        // Shown only while the discard flag is set; both buttons and an outside dismiss go through
        // helpers that receive the flag.
        AlertDialog(
            onDismissRequest = { onDiscardAllCancelled(discardAll) },
            confirmButton = { DiscardAllConfirmButton(vm, onDismiss, discardAll) },
            dismissButton = { DiscardAllDismissButton(discardAll) },
            title = { DiscardAllTitle() },
            text = { DiscardAllText(itemsWithPhotos) },
        )
    }

    // The modal gets the chosen photo plus every inspectable photo built from the photographed
    // items.
    inspectPhoto.value?.let { (path, title) ->
        PhotoInspectModal(path, title, buildInspectablePhotos(itemsWithPhotos)) { onInspectPhotoDismissed(inspectPhoto) }
    }
}
