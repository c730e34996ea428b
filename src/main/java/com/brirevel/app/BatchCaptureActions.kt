package com.brirevel.app

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

// Actions and state accessors of the batch capture dialog (BatchCaptureDialog.kt). The event
// handlers in BatchCaptureDialogHandlers.kt read and write the dialog's state through these.

/** There is no purchase flow in the app, so no subscription is ever active. */
val AppViewModel.isSubscribedActive: Boolean
    get() = false

internal fun currentShutterHand(shutterHand: State<CameraShutterHand>): CameraShutterHand = shutterHand.value

internal fun setDiscardAll(discardAll: MutableState<Boolean>, value: Boolean) {
    discardAll.value = value
}

internal fun setManageItemId(manageItemId: MutableState<String?>, value: String?) {
    manageItemId.value = value
}

internal fun setInspectPhoto(inspectPhoto: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    inspectPhoto.value = value
}

internal fun currentEditingTarget(editingTarget: MutableState<Triple<String, Int, String>?>): Triple<String, Int, String>? =
    editingTarget.value

internal fun setEditingTarget(editingTarget: MutableState<Triple<String, Int, String>?>, value: Triple<String, Int, String>?) {
    editingTarget.value = value
}

/**
 * Close request: ignored while analysis or the ad is starting. A retake is cancelled first, photos
 * ask before they are discarded, and only an empty batch is cleared and closed at once.
 */
internal fun closeBatchRequest(
    model: AppViewModel,
    itemsWithPhotos: List<BatchDraftItem>,
    onDismiss: () -> Unit,
    isStartingAd: MutableState<Boolean>,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    discardAll: MutableState<Boolean>,
) {
    if (model.busy || isStartingAd.value) return
    when {
        editingTarget.value != null -> setEditingTarget(editingTarget, null)
        itemsWithPhotos.isNotEmpty() -> onDiscardAllRequested(discardAll)
        else -> {
            model.clearBatch()
            onDismiss()
        }
    }
}

/**
 * Starts the batch analysis behind the rewarded ad. Without a subscription the ad is due: the
 * analysis runs while it shows, its completion prompt waits for the reward, and an ad closed
 * before the reward cancels the analysis. An ad that cannot be had counts as watched.
 */
internal fun startAnalysisWithAd(
    readyToReview: Boolean,
    model: AppViewModel,
    canShowAd: Boolean,
    activity: Activity?,
    onProceedToReview: () -> Unit,
    isStartingAd: MutableState<Boolean>,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    context: Context,
) {
    if (isStartingAd.value || !readyToReview || model.busy) return
    setEditingTarget(editingTarget, null)
    model.cleanupEmptyBatchItems()
    val willShowAd = canShowAd && activity != null &&
        AdMobManager.shouldShowBatchAd(context, model.batchItems.size, model.isSubscribedActive)
    if (!model.analyzeBatch(deferCompletePrompt = willShowAd)) return
    if (!willShowAd || activity == null) {
        onProceedToReview()
        return
    }
    isStartingAd.value = true
    AdMobManager.showRewardedAd(activity) { outcome ->
        isStartingAd.value = false
        when (outcome) {
            RewardedAdOutcome.REWARDED,
            RewardedAdOutcome.UNAVAILABLE -> {
                model.batchAdRewardPending = false
                // An analysis that ended during the ad left its completion prompt to this caller.
                if (!model.isBatchAnalyzing && model.batchCompleteCount > 0) {
                    model.showBatchCompleteDialog = true
                    BatchNotificationManager.showComplete(context, model.batchCompleteCount)
                }
                onProceedToReview()
            }
            RewardedAdOutcome.DISMISSED_WITHOUT_REWARD -> {
                model.cancelBatchAnalysis()
                Toast.makeText(context, "광고를 끝까지 시청해야 AI 일괄 분석 결과를 확인할 수 있어요.", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/** Puts a photo from the in-app camera into the retake target, the product waiting for its date, or a new product. */
internal fun handlePhotoCaptured(
    editItem: BatchDraftItem?,
    model: AppViewModel,
    editSlot: Int,
    context: Context,
    editItemNumber: Int,
    step2WaitingItem: BatchDraftItem?,
    itemsWithPhotos: List<BatchDraftItem>,
    emptyDraftItem: BatchDraftItem?,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    file: File,
) {
    val path = file.absolutePath
    when {
        editItem != null -> {
            model.setBatchPhoto(editItem.id, editSlot, path)
            setEditingTarget(editingTarget, null)
            Toast.makeText(context, "제품 #$editItemNumber ${if (editSlot == 0) "앞면" else "유통기한"} 사진이 반영되었어요.", Toast.LENGTH_SHORT).show()
        }
        step2WaitingItem != null -> model.setBatchPhoto(step2WaitingItem.id, 1, path)
        itemsWithPhotos.size < MAX_BATCH_ITEMS -> {
            val target = emptyDraftItem ?: model.addBatchItem()
            model.setBatchPhoto(target.id, 0, path)
        }
        // A shot past the limit leaves no stray file behind.
        else -> file.delete()
    }
}

/** The system camera takes the same target the in-app shutter would. */
internal fun launchCameraFallback(
    editItem: BatchDraftItem?,
    onLaunchCamera: (itemId: String, slot: Int) -> Unit,
    editSlot: Int,
    step2WaitingItem: BatchDraftItem?,
    itemsWithPhotos: List<BatchDraftItem>,
    emptyDraftItem: BatchDraftItem?,
    model: AppViewModel,
    context: Context,
) {
    when {
        editItem != null -> onLaunchCamera(editItem.id, editSlot)
        step2WaitingItem != null -> onLaunchCamera(step2WaitingItem.id, 1)
        itemsWithPhotos.size < MAX_BATCH_ITEMS -> {
            val target = emptyDraftItem ?: model.addBatchItem()
            onLaunchCamera(target.id, 0)
        }
        else -> Toast.makeText(context, "1회 최대 10개까지 담을 수 있어요.", Toast.LENGTH_SHORT).show()
    }
}

/** The dialog's page: the in-app camera card with its overlay and control deck, inside the board layout. */
@Composable
internal fun batchDialogContent(
    handlePhotoCaptured: (File) -> Unit,
    handleExternalCameraFallback: () -> Unit,
    vm: AppViewModel,
    isLimitReached: Boolean,
    effectiveSlot: Int,
    activeProductNumber: Int,
    editItem: BatchDraftItem?,
    editSlot: Int,
    step2WaitingItem: BatchDraftItem?,
    itemsWithPhotos: List<BatchDraftItem>,
    haptics: HapticActions,
    context: Context,
    shutterHand: State<CameraShutterHand>,
    isStartingAd: MutableState<Boolean>,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    editItemNumber: Int,
    requestClose: () -> Unit,
    onManualDirect: () -> Unit,
    startBatchAnalysisWithAd: () -> Unit,
    discardAll: MutableState<Boolean>,
    manageItemId: MutableState<String?>,
) {
    val cameraStudioCard: @Composable (Modifier) -> Unit = { camModifier ->
        InAppCameraBox(
            camModifier,
            RoundedCornerShape(22.dp),
            handlePhotoCaptured,
            handleExternalCameraFallback,
            { controller ->
                BatchCameraControlContent(
                    vm, isLimitReached, effectiveSlot, activeProductNumber, editItem, editSlot, step2WaitingItem,
                    itemsWithPhotos, haptics, context, handleExternalCameraFallback, shutterHand, isStartingAd,
                    editingTarget, controller,
                )
            },
        ) { controller ->
            BatchCameraOverlay(
                isLimitReached, editItem, effectiveSlot, editItemNumber, editSlot, activeProductNumber,
                editingTarget, handleExternalCameraFallback, controller,
            )
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = Canvas) {
        BatchCaptureDialogContent(
            rememberIsExpandedScreen(), itemsWithPhotos, vm, shutterHand, context, haptics, requestClose,
            onManualDirect, cameraStudioCard, editItem, step2WaitingItem, startBatchAnalysisWithAd, isStartingAd,
            discardAll, manageItemId,
        )
    }
}

@Composable
internal fun DiscardAllTitle() {
    Text("담은 제품을 모두 삭제할까요?", fontWeight = FontWeight.Bold)
}

/** Every photo of the batch, in slot order, for paging in the photo viewer. */
internal fun buildInspectablePhotos(items: List<BatchDraftItem>): List<InspectablePhoto> =
    items.flatMapIndexed { index, item ->
        listOfNotNull(
            item.frontPhoto.takeIf { it.isNotBlank() }?.let { InspectablePhoto(it, "제품 #${index + 1} · 앞면(제품명)") },
            item.datePhoto.takeIf { it.isNotBlank() }?.let { InspectablePhoto(it, "제품 #${index + 1} · 유통기한") },
        )
    }
