/*
 * Lays out the batch capture dialog's content entirely from state and callbacks passed in by the
 * caller. It reads the view model's busy flag and the isStartingAd holder to disable controls.
 * User choices go back only through the discardAll and manageItemId holders and the given
 * callbacks, and the shutter-hand toggle is handed to onShutterHandToggle. The caller owns the
 * camera card and sizes it through the Modifier passed in. isExpandedScreen picks a side-by-side
 * or a stacked arrangement.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The content layout of the batch capture dialog, which places the top bar, the camera card,
// the ten-slot board and the bottom analysis section, in a compact or an expanded arrangement.
@Composable
fun BatchCaptureDialogContent(
    isExpandedScreen: Boolean,
    itemsWithPhotos: List<BatchDraftItem>,
    vm: AppViewModel,
    shutterHand: State<CameraShutterHand>,
    context: Context,
    haptics: HapticActions,
    requestClose: () -> Unit,
    onManualDirect: () -> Unit,
    cameraStudioCard: @Composable (Modifier) -> Unit,
    editItem: BatchDraftItem?,
    step2WaitingItem: BatchDraftItem?,
    startBatchAnalysisWithAd: () -> Unit,
    isStartingAd: MutableState<Boolean>,
    discardAll: MutableState<Boolean>,
    manageItemId: MutableState<String?>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(
                horizontal = if (isExpandedScreen) 18.dp else 14.dp,
                vertical = 6.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The number of items that have photos feeds both the top bar count and the bottom
        // section's captured count.
        val size = itemsWithPhotos.size
        // A pending ad start counts as busy for the top bar, so its controls lock while the ad is
        // loading, not only while the view model works.
        val busy = vm.busy || isStartingAd.value
        // Reading .value here subscribes this composition to the shutter-hand state, so a toggle
        // redraws the top bar with the new hand.
        val hand = shutterHand.value

        BatchCaptureTopBar(
            capturedCount = size,
            busy = busy,
            shutterHand = hand,
            onToggleShutterHand = { onShutterHandToggle(context, haptics, shutterHand) },
            onClose = requestClose,
            onManualDirect = onManualDirect,
        )

        // Expanded screens put the camera beside the board. Otherwise everything stacks in one
        // column.
        if (isExpandedScreen) {
            // weight(1f) in the outer Column gives this row all the height left after the top bar
            // and the 8.dp spacing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Camera on the left; the slot grid and the analysis in the right panel.
                cameraStudioCard(
                    Modifier
                        .weight(0.54f)
                        .fillMaxHeight()
                )

                // The 0.54/0.46 weights split the row's width after the 14.dp gap, so the camera
                // card always gets slightly more than the right panel.
                Column(
                    modifier = Modifier
                        .weight(0.46f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Weighting this scrollable column keeps the analysis section pinned at the
                    // panel's bottom. The board scrolls when its two rows don't fit the remaining
                    // height.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Two rows of five give the ten slots in the panel's narrower width.
                        // Clicking a slot only records its id in manageItemId, and discard-all
                        // only raises the flag.
                        BatchTenSlotBoard(
                            itemsWithPhotos = itemsWithPhotos,
                            editingItemId = editItem?.id,
                            busy = vm.busy || isStartingAd.value,
                            rows = 2,
                            columns = 5,
                            tileHeight = 76.dp,
                            onRequestDiscardAll = { discardAll.value = true },
                            onSlotClick = { manageItemId.value = it.id },
                        )
                    }

                    // step2WaitingNumber is 1-based and null when nothing waits: an item at list index 2
                    // gives 3. If the waiting item is not in itemsWithPhotos, indexOfFirst returns
                    // -1, so this yields 0.
                    BatchBottomAnalyzeSection(
                        capturedCount = itemsWithPhotos.size,
                        step2WaitingNumber = step2WaitingItem?.let { wi ->
                            itemsWithPhotos.indexOfFirst { it.id == wi.id } + 1
                        },
                        busy = vm.busy,
                        isStartingAd = isStartingAd.value,
                        onStartAnalysis = startBatchAnalysisWithAd,
                    )
                }
            }
        } else {
            // ── COMPACT: camera, with the slot grid below. ──
            cameraStudioCard(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
            // No rows, columns or tileHeight are passed, so the compact board uses the board's own
            // defaults.
            BatchTenSlotBoard(
                itemsWithPhotos = itemsWithPhotos,
                editingItemId = editItem?.id,
                busy = vm.busy || isStartingAd.value,
                onRequestDiscardAll = { discardAll.value = true },
                onSlotClick = { manageItemId.value = it.id },
            )

            // The bottom section gets vm.busy and isStartingAd as separate values, unlike the
            // board, which receives them combined. The step-2 number is computed the same way as
            // in the expanded branch.
            BatchBottomAnalyzeSection(
                capturedCount = itemsWithPhotos.size,
                step2WaitingNumber = step2WaitingItem?.let { wi ->
                    itemsWithPhotos.indexOfFirst { it.id == wi.id } + 1
                },
                busy = vm.busy,
                isStartingAd = isStartingAd.value,
                onStartAnalysis = startBatchAnalysisWithAd,
            )
        }
    }
}
