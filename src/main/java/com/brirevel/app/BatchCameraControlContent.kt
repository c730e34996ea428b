/*
 * Builds the batch capture callbacks and passes them, with derived counts and flags, to
 * OneHandedCameraControlDeck by position. Each callback is remembered, keyed on the values it
 * captures, so it is rebuilt only when those change. onDateStandby and onEdit need no keys because
 * they only write to the editingTarget holder. onEdit sets that shared edit target and
 * onDateStandby clears it.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Camera control content of the batch capture sheet: wires the shutter, retake, skip and edit actions
// into the one-handed control deck.
@Composable
internal fun BatchCameraControlContent(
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
    handleExternalCameraFallback: () -> Unit,
    shutterHand: State<CameraShutterHand>,
    isStartingAd: MutableState<Boolean>,
    editingTarget: MutableState<Triple<String, Int, String>?>,
    controller: InAppCameraController,
) {
    val hand = shutterHand.value
    // Merges view model work and ad start into one flag, so the deck sees busy while either is
    // true.
    val busy = vm.busy || isStartingAd.value
    // Null when no item has a photo yet; the count is zero then.
    val previousPhoto = itemsWithPhotos.lastOrNull()
    val completedCount = itemsWithPhotos.size

    val onDateStandby = remember {
        { editingTarget.value = null }
    }
    val onRetake = remember(step2WaitingItem, vm) {
        {
            // Retake and skip do nothing when no item is waiting for its second step.
            if (step2WaitingItem != null) {
                val item = step2WaitingItem
                vm.retakeBatchSlot(item.id, 0)
            }
        }
    }
    val onSkip = remember(step2WaitingItem, activeProductNumber, haptics, vm, context) {
        {
            val waiting = step2WaitingItem
            if (waiting != null) {
                val skippedNum = activeProductNumber
                // Ticks first, then records the skip, then shows a toast naming the product number
                // captured at remember time.
                haptics.tick()
                vm.skipBatchDatePhoto(waiting.id)
                Toast.makeText(context, "제품 #$skippedNum 기한 생략(1장)으로 담았어요", Toast.LENGTH_SHORT).show()
            }
        }
    }
    val onEdit = remember {
        { item: BatchDraftItem ->
            editingTarget.value = Triple(item.id, 1, item.datePhoto)
        }
    }
    val onShutter = remember(isLimitReached, context, controller, haptics, handleExternalCameraFallback) {
        {
            // The limit check comes first, so no photo is taken past the limit even when the
            // camera is ready. A camera that is not ready falls back to the external path.
            if (isLimitReached) {
                Toast.makeText(
                    context,
                    "10개를 모두 담았어요! 분석 버튼을 눌러 AI 분석을 시작해 주세요.",
                    Toast.LENGTH_SHORT,
                ).show()
            } else if (controller.isCameraReady) {
                haptics.confirm()
                controller.takePhoto()
            } else {
                handleExternalCameraFallback()
            }
        }
    }

    // Arguments are positional, so their order must match the deck's parameter order.
    OneHandedCameraControlDeck(
        controller,
        hand,
        busy,
        isLimitReached,
        effectiveSlot,
        activeProductNumber,
        editItem,
        editSlot,
        step2WaitingItem,
        previousPhoto,
        completedCount,
        onDateStandby,
        onRetake,
        onSkip,
        onEdit,
        onShutter,
    )
}
