/*
 * Runs a full-screen batch capture flow in which each product gets a front photo (slot 0) and then
 * an expiry-date photo (slot 1), collects the products in a queue and starts one batch AI analysis
 * that may require a rewarded ad first. BatchCaptureDialog works out from vm.batchItems which
 * product and slot the next shot fills. It sends in-app and fallback camera captures into the view
 * model, and it layers extra dialogs (photo zoom, per-item management, retake prompt, discard
 * confirmation) on top, each driven by a remembered state value. itemQueueAndAnalyzeBar lays out
 * the queue with the analysis bar pinned to its bottom and, on compact screens, the camera card
 * below it. Every analysis start goes through startBatchAnalysisWithAd, which cleans out empty
 * drafts and starts vm.analyzeBatch before it shows an ad or opens review.
 */
package com.brirevel.app

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import java.io.File

// The other version of the dialog: BatchCaptureDialog.kt is the one the app opens.
@Composable
private fun BatchCaptureDialog(
    vm: AppViewModel,
    onDismiss: () -> Unit,
    onProceedToReview: () -> Unit,
    onLaunchCamera: (String, Int) -> Unit,
    onManualDirect: () -> Unit = {}
) {
    // The context is read outside the Dialog block so that the toasts and the ad launcher all use
    // the same one.
    val context = LocalContext.current
    // This is null when the composition's context is not an Activity; in that case the rewarded ad
    // cannot be shown and analysis goes straight to review.
    val activity = context as? Activity
    val haptics = rememberHaptics()
    val shutterHand by CameraShutterHand.rememberState()

    // 1단 이동 카드의 사진 미리보기 (null 이 아니면 원본 확대 다이얼로그 표시)
    val inspectPhoto = remember { mutableStateOf<Pair<String, String>?>(null) }
    // 관리 다이얼로그(길게 눌러 이동/교체/삭제/재분석) 대상 묶음 id
    val manageItemId = remember { mutableStateOf<String?>(null) }
    // 카메라를 통해 사진을 찍기 위해 대상 타겟 정보 : (id, photoIndex, label)
    val editingTarget = remember { mutableStateOf<Triple<String, Int, String>?>(null) }
    // True only while a rewarded ad is on screen; while it is set, close requests, the shutter and
    // further analysis starts are ignored.
    var isStartingAd by remember { mutableStateOf(false) }
    // When true, the discard confirmation at the bottom of this function is shown instead of
    // closing at once.
    var discardAll by remember { mutableStateOf(false) }

    // 촬영 대상 계산: 다시 찍는 칸, 유통기한 사진을 기다리는 제품, 비어 있는 제품
    val itemsWithPhotos = vm.batchItems.filter { it.hasPhoto }
    // This is the first row that has no photo yet; a new front shot reuses it before any new row
    // is added.
    val emptyDraftItem = vm.batchItems.firstOrNull { !it.hasPhoto }
    // editItem is looked up again on every recomposition, so if the edited row is removed it
    // becomes null and retake mode quietly ends.
    val editItem = editingTarget.value?.let { target -> vm.batchItems.firstOrNull { it.id == target.first } }
    val editSlot = editingTarget.value?.second ?: 0
    // This is the 1-based position of the edited row. With no edit, nothing matches, so it is 0,
    // but it is only read when editItem is non-null.
    val editItemNumber = vm.batchItems.indexOfFirst { it.id == editItem?.id } + 1
    // This is the last row that has a photo but an empty datePhoto, meaning it is still waiting
    // for its expiry shot.
    val step2WaitingItem = vm.batchItems.lastOrNull { it.hasPhoto && it.datePhoto.isEmpty() }
    // Priority order: a retake keeps its own slot, a row waiting for its date shot forces slot 1,
    // and otherwise the next shot is a new front shot. Example: rows A (both photos), B (front
    // only) and C (empty) give step2WaitingItem = B, so slot 1 and product #2.
    val effectiveSlot = if (editItem != null) editSlot else if (step2WaitingItem != null) 1 else 0
    // When nothing is edited or waiting, the number is one past the photographed count, e.g. 3
    // photographed rows label the next shot "제품 #4".
    val activeProductNumber = when {
        editItem != null -> editItemNumber
        step2WaitingItem != null -> vm.batchItems.indexOf(step2WaitingItem) + 1
        else -> itemsWithPhotos.size + 1
    }
    // The limit counts only rows that have photos, so empty draft rows never use up capacity.
    val isLimitReached = itemsWithPhotos.size >= MAX_BATCH_ITEMS

    // 닫기: 분석 시작·광고 준비 중에는 무시한다.
    // 라벨 다시 찍기 중이면 그것만 취소하고, 사진이 있으면 전량 폐기 확인을 띄우며,
    // 사진이 없으면 묶음을 비우고 바로 닫는다.
    val requestClose: () -> Unit = {
        if (!vm.busy && !isStartingAd) {
            // Cancelling a retake is checked first, so one close request only leaves retake mode
            // and keeps the batch.
            when {
                editingTarget.value != null -> editingTarget.value = null
                itemsWithPhotos.isNotEmpty() -> discardAll = true
                else -> {
                    vm.clearBatch()
                    onDismiss()
                }
            }
        }
    }

    // This is decided from the full row count, empty drafts included, and before
    // cleanupEmptyBatchItems runs, so it can differ from the count that is finally analysed.
    val willShowAd = AdMobManager.shouldShowBatchAd(context, vm.batchItems.size, vm.isSubscribedActive)
    // Review is possible when the view model already allows review after a batch or when no ad is
    // due, and only if there is at least one row.
    val readyToReview = (vm.applicantReviewAfterBatch || !willShowAd) && vm.batchItems.isNotEmpty()

    // The guard repeats the ad, readiness and busy checks, so a double tap or a call from the
    // analysis bar cannot start a second run.
    val startBatchAnalysisWithAd: () -> Unit = {
        if (!isStartingAd && readyToReview && !vm.busy) {
            // Any retake is cancelled and empty rows are removed before analyzeBatch reads the
            // list.
            editingTarget.value = null
            vm.cleanupEmptyBatchItems()
            // When an ad is due, the completion prompt is deferred. If the call reports it did not
            // start, nothing else happens and the dialog stays open.
            val started = vm.analyzeBatch(deferCompletePrompt = willShowAd)
            if (started) {
                // When no ad is due, or the context is not an Activity and no ad can be shown, the
                // flow goes straight to review.
                if (willShowAd && activity != null) {
                    // Set before showing the ad and cleared first thing in the callback, so the UI
                    // is blocked for exactly as long as the ad is up.
                    isStartingAd = true
                    AdMobManager.showRewardedAd(activity) { outcome ->
                        isStartingAd = false
                        when (outcome) {
                            // A finished ad and an ad that could not load are handled the same
                            // way: the pending-reward flag is cleared and review opens, so a
                            // missing ad never blocks the user.
                            RewardedAdOutcome.REWARDED,
                            RewardedAdOutcome.UNAVAILABLE -> {
                                vm.batchAdRewardPending = false
                                onProceedToReview()
                            }
                            // The dialog stays open after this cancel, so the user can start
                            // analysis again and get another ad.
                            RewardedAdOutcome.DISMISSED_WITHOUT_REWARD -> {
                                // 광고를 끝까지 보지 않으면 분석을 취소한다.
                                vm.cancelBatchAnalysis()
                                Toast.makeText(context, "광고를 끝까지 시청해야 AI 일괄 분석 결과를 확인할 수 있어요.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    onProceedToReview()
                }
            }
        }
    }

    // 촬영한 사진을 대상 제품 칸에 반영
    val handlePhotoCaptured: (File) -> Unit = { photoFile: File ->
        val path = photoFile.absolutePath
        val item = editItem
        val waitingItem = step2WaitingItem
        if (item != null) {
            // 개별 재촬영 모드
            vm.setBatchPhoto(item.id, editSlot, path)
            // Clearing the target sends the next shot back to the normal order (waiting date shot,
            // then new product).
            editingTarget.value = null
            Toast.makeText(context, "제품 #$editItemNumber ${if (editSlot == 0) "앞면" else "유통기한"} 사진이 반영되었어요.", Toast.LENGTH_SHORT).show()
        } else if (waitingItem != null) {
            // 유통기한 사진을 기다리는 제품에 반영
            vm.setBatchPhoto(waitingItem.id, 1, path)

            // The count is read again from vm after setBatchPhoto, so it includes the row that was
            // just filled.
            val completedCount = vm.batchItems.count { it.hasPhoto } // 현재 사진 있는 행 수
            // A new empty row is added only when every row now has a photo and the limit is not
            // reached. Example: 3 complete rows with a limit above 3 add a 4th row for the next
            // front shot.
            if (completedCount < MAX_BATCH_ITEMS && vm.batchItems.all { it.hasPhoto }) {
                // 자동 연촬 : 현재 10개 미만이면서 모든 아이템이 사진을 가진 상태라면 새 행 생성
                vm.addBatchItem()
            }
        } else {
            // 새 제품 추가 촬영은 사진이 있는 제품 기준 최대 10개까지만 허용
            if (itemsWithPhotos.size < MAX_BATCH_ITEMS) {
                // A leftover empty draft is reused before a new row is appended, which keeps at
                // most one empty row in normal use.
                val target = emptyDraftItem ?: vm.addBatchItem()
                vm.setBatchPhoto(target.id, 0, path)
            } else {
                // At the limit the captured file is deleted straight away, so it is left neither
                // on disk nor in the batch.
                photoFile.delete() // 11매 이상 저장 방지
            }
        }
    }

    // 앱 내 카메라를 쓸 수 없을 때 기본 카메라로 대상 칸을 촬영
    val handleExternalCameraFallback: () -> Unit = {
        if (editItem != null) {
            onLaunchCamera(editItem.id, editSlot)
        } else if (step2WaitingItem != null) {
            onLaunchCamera(step2WaitingItem.id, 1)
        } else if (itemsWithPhotos.size < MAX_BATCH_ITEMS) {
            // The row is created before launching, so the external camera always gets a real row
            // id to return its photo to.
            val target = emptyDraftItem ?: vm.addBatchItem()
            onLaunchCamera(target.id, 0)
        } else {
            Toast.makeText(context, "1회 최대 10개까지 담을 수 있어요.", Toast.LENGTH_SHORT).show()
        }
    }

    // The platform width is turned off so the dialog fills the screen. Back and outside-tap
    // dismissals go through requestClose and follow its rules.
    Dialog(
        onDismissRequest = requestClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // This is evaluated inside the dialog window, so it reflects the space the dialog actually
        // has.
        val isExpandedScreen = rememberIsExpandedScreen()

        // 카메라 카드 (넓은 화면은 오른쪽, 좁은 화면은 목록 아래에 배치)
        val cameraStudioCard: @Composable (Modifier) -> Unit = { camModifier: Modifier ->
            InAppCameraBox(
                camModifier,
                RoundedCornerShape(22.dp),
                handlePhotoCaptured,
                handleExternalCameraFallback,
                { controller: InAppCameraController ->
                    // 셔터 줄
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Disabled while the view model is busy, so the external camera cannot add
                        // photos during analysis.
                        TextButton(onClick = handleExternalCameraFallback, enabled = !vm.busy) {
                            Text("기본 카메라", fontWeight = FontWeight.Bold, color = Color.White)
                        }
                        // The limit blocks a shot only when it would start a new product. Retakes
                        // and waiting date shots fill rows that already exist and stay allowed at
                        // the limit.
                        Button(
                            onClick = {
                                if (isLimitReached && editItem == null && step2WaitingItem == null) {
                                    Toast.makeText(context, "1회 최대 10개까지 담을 수 있어요.", Toast.LENGTH_SHORT).show()
                                } else {
                                    controller.takePhoto()
                                }
                            },
                            enabled = !vm.busy && !isStartingAd
                        ) {
                            // The label follows the same number and slot that handlePhotoCaptured
                            // will fill.
                            Text(
                                "제품 #$activeProductNumber ${if (effectiveSlot == 0) "앞면" else "유통기한"} 촬영",
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            ) { _: InAppCameraController ->
                // 촬영 대상 안내
                Column(
                    modifier = Modifier.align(Alignment.TopCenter).padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A retake message comes first, then the limit message, then the normal
                    // next-target label.
                    Text(
                        text = when {
                            editItem != null -> "제품 #$editItemNumber ${if (editSlot == 0) "앞면" else "유통기한"} 다시 찍기"
                            isLimitReached -> "1회 최대 10개까지 담을 수 있어요."
                            else -> "제품 #$activeProductNumber ${if (effectiveSlot == 0) "앞면" else "유통기한"}"
                        },
                        color = Color.White,
                        fontWeight = FontWeight.Black
                    )
                    // The cancel button appears only in retake mode; it clears the target so
                    // capture goes back to the normal order.
                    if (editItem != null) {
                        TextButton(onClick = { editingTarget.value = null }) {
                            Text("다시 찍기 취소", fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }
            }
        }

        // One Surface spans the whole dialog so both layouts draw on the same background.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Canvas
        ) {
            // Wide screens show the queue and the camera side by side. Compact screens stack them,
            // with the camera placed inside itemQueueAndAnalyzeBar.
            if (isExpandedScreen) {
                // 큰 화면: 카메라 우측 / 대기열 가로 카드 좌측 배치
                Column(modifier = Modifier.fillMaxSize()) {
                    // This small top gap sits above the padded row.
                    Spacer(Modifier.height(8.dp))
                    // The queue gets 0.55 and the camera 0.45 of the width that remains after the
                    // 32.dp padding and spacing.
                    Row(
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        horizontalArrangement = Arrangement.spacedBy(32.dp)
                    ) {
                        // 좌측 가로 목록 대기열
                        Box(modifier = Modifier.fillMaxHeight().weight(0.55f)) {
                            // No cameraContent is passed here because this layout places the
                            // camera itself in the right-hand Box.
                            itemQueueAndAnalyzeBar(
                                items = itemsWithPhotos,
                                vm = vm,
                                isCompactScreen = false,
                                shutterHand = shutterHand,
                                manualImportHighlighted = false,
                                isStartingAd = isStartingAd,
                                effectiveSlot = 0,
                                currentlyEditingItem = editItem,
                                step2WaitingItem = step2WaitingItem,
                                setCurrentlyEditingItem = { item: BatchDraftItem? ->
                                    if (item != null) {
                                        // Choosing a row from the queue always starts a retake of
                                        // its front slot (index 0), with "다시 찍기" as the prompt
                                        // title.
                                        editingTarget.value = Triple(item.id, 0, "다시 찍기")
                                    } else {
                                        editingTarget.value = null
                                    }
                                },
                                onLaunchCamera = onLaunchCamera,
                                startBatchAnalysis = { startBatchAnalysisWithAd() },
                                requestClose = { requestClose() },
                                setInspectPhoto = { photo ->
                                    inspectPhoto.value = photo
                                },
                                onOpenManage = { mid: String -> manageItemId.value = mid },
                                onDirectEntry = onManualDirect,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // 오른쪽 카메라
                        Box(modifier = Modifier.fillMaxHeight().weight(0.45f)) {
                            // The camera card fills its 45% column.
                            cameraStudioCard(Modifier.fillMaxSize())
                        }
                    }
                }
            } else {
                // Compact 화면(폰/좁은폭): 아이템 스택 대기열과 그 아래 카메라.
                androidx.compose.foundation.layout.BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // Heights under 640.dp count as a short screen and get 6.dp vertical padding
                    // instead of 16.dp.
                    val isSmallCompact = maxHeight < 640.dp
                    // 좁은 화면은 좌우 여백을 두고, 높이가 낮으면 상하 여백을 줄인다.
                    Box(modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, top = if (isSmallCompact) 6.dp else 16.dp, bottom = if (isSmallCompact) 6.dp else 16.dp)) {
                        // Same arguments as the wide layout, plus cameraContent, so the camera
                        // card is drawn below the list inside this call.
                        itemQueueAndAnalyzeBar(
                            items = itemsWithPhotos,
                            vm = vm,
                            isCompactScreen = true,
                            shutterHand = shutterHand,
                            manualImportHighlighted = false,
                            isStartingAd = isStartingAd,
                            effectiveSlot = 0,
                            currentlyEditingItem = editItem,
                            step2WaitingItem = step2WaitingItem,
                            setCurrentlyEditingItem = { item: BatchDraftItem? ->
                                if (item != null) {
                                    editingTarget.value = Triple(item.id, 0, "다시 찍기")
                                } else {
                                    editingTarget.value = null
                                }
                            },
                            onLaunchCamera = onLaunchCamera,
                            startBatchAnalysis = { startBatchAnalysisWithAd() },
                            requestClose = { requestClose() },
                            setInspectPhoto = { photo ->
                                inspectPhoto.value = photo
                            },
                            onOpenManage = { mid: String -> manageItemId.value = mid },
                            onDirectEntry = onManualDirect,
                            cameraContent = cameraStudioCard,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    }

    // 원본 사진 확대 보기
    inspectPhoto.value?.let { (file, title) ->
        AlertDialog(
            onDismissRequest = { inspectPhoto.value = null },
            title = { Text(title, fontWeight = FontWeight.ExtraBold) },
            text = {
                AsyncImage(
                    model = "file://$file",
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Fit
                )
            },
            confirmButton = {
                TextButton(onClick = { inspectPhoto.value = null }) {
                    // Closing only clears inspectPhoto; the batch is not changed.
                    Text("닫기", fontWeight = FontWeight.Black)
                }
            }
        )
    }

    // 묶음 관리 다이얼로그
    val manageId = manageItemId.value
    // The manage dialog appears whenever manageItemId holds an id; it was set by a long press in
    // the queue through onOpenManage.
    manageId?.let { mid ->
        val current = vm.batchItems.firstOrNull { it.id == mid }
        // If the row has been removed meanwhile, the state is reset instead of showing a dialog
        // for a missing item.
        if (current == null) {
            // 대상 제품이 목록에서 사라졌으면 관리창을 닫는다.
            manageItemId.value = null
        } else {
            // The title shows the row's 1-based position in vm.batchItems, the same numbering the
            // capture labels use.
            val thisNumber = vm.batchItems.indexOfFirst { it.id == mid } + 1
            // Re-analysis needs a row that is not confirmed and has a photo. Confirmed rows allow
            // no change here.
            val canReanalyze = !current.isConfirmed && current.hasPhoto
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { manageItemId.value = null },
                title = { Text("제품 #$thisNumber 관리", fontWeight = FontWeight.Black) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Confirmed rows get only this notice and a close button.
                        if (current.isConfirmed) {
                            Text(
                                text = "분석이 끝난 제품은 이동만 할 수 있고, 사진 교체·재분석·삭제는 할 수 없어요.",
                                style = MaterialTheme.typography.bodySmall,
                                color = FreshGold,
                                modifier = Modifier.padding(bottom = 4.dp)
                            )
                        }
                        // This button only closes the dialog; its label changes with the row's
                        // confirmation state.
                        TextButton(
                            onClick = { manageItemId.value = null },
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                            shape = RoundedCornerShape(6.dp),
                            colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = SignalBlue)
                        ) {
                            Text(if (current.isConfirmed) "관리 닫기" else "관리 취소", fontWeight = FontWeight.Black)
                        }
                        // Rows that are not confirmed and have no photo see a hint instead of the
                        // re-analyse button.
                        if (canReanalyze) {
                            TextButton(
                                onClick = { reAnalyzeBatchItem(vm, mid) },
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                shape = RoundedCornerShape(6.dp),
                                colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = SignalBlue)
                            ) { Text("이 제품만 다시 분석", fontWeight = FontWeight.Black) }
                        } else if (!current.isConfirmed) {
                            Text(
                                text = "두 면 사진을 모두 채우면 이 제품을 재분석할 수 있어요",
                                style = MaterialTheme.typography.bodySmall,
                                color = InkMid,
                                modifier = Modifier.padding(8.dp)
                            )
                        }
                        // 확인 없이 바로 삭제되므로 맨 아래에 두고 되돌릴 수 없음을 라벨에 명시
                        if (!current.isConfirmed) {
                            // The delete runs at once with no extra confirmation, and the dialog
                            // closes straight after so it never points at a removed id.
                            TextButton(
                                onClick = {
                                    vm.removeBatchItem(mid)
                                    manageItemId.value = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                shape = RoundedCornerShape(6.dp),
                                colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                            ) { Text("제품 #$thisNumber 전체 삭제(되돌릴 수 없음)", fontWeight = FontWeight.Black) }
                        }
                    }
                },
                confirmButton = {}
            )
        }
    }

    // 라벨 다시 찍기 안내 팝업
    editingTarget.value?.let { (editId, slotIdx, promptTitle) ->
        val item = vm.batchItems.find { it.id == editId }
        // If the row is gone, no prompt is drawn, but editingTarget keeps its value.
        if (item != null) {
            // Known prefixes are stripped from the title. The "다시 찍기" title set by the queue
            // contains neither prefix, so it is shown as is.
            val cleanTitle = promptTitle.replace("다시 찍기 중:", "").replace("입력 중: ", "").trim()
            AlertDialog(
                onDismissRequest = { editingTarget.value = null },
                title = {
                    Column {
                        // The label shows the row's 1-based position and the slot as "(1/2)" for
                        // the front or "(2/2)" for the date shot.
                        Text(
                            text = "제품 #${vm.batchItems.indexOfFirst { it.id == editId } + 1} (${slotIdx + 1}/2)",
                            style = MaterialTheme.typography.labelSmall,
                            color = SignalBlue,
                            fontWeight = FontWeight.Black
                        )
                        Text(cleanTitle, fontWeight = FontWeight.ExtraBold)
                    }
                },
                text = {
                    Text(
                        text = "이 칸의 라벨을 정확히 읽을 수 있게 자리를 조정한 뒤 카메라 셔터를 직접 터치해서 촬영해주세요.",
                        style = MaterialTheme.typography.bodyMedium,
                        lineHeight = 18.sp
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            // 기본 카메라로 대상 칸을 촬영
                            handleExternalCameraFallback()
                        },
                        enabled = !vm.busy
                    ) { Text("지금 셔터로 촬영하기", fontWeight = FontWeight.Black, color = SignalBlue) }
                },
                dismissButton = {
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Clearing the target closes this prompt and also ends retake mode in the
                        // camera overlay.
                        TextButton(
                            onClick = { editingTarget.value = null },
                            modifier = Modifier.padding(top = 0.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                        ) { Text("닫기 취소", fontWeight = FontWeight.Bold, color = InkMid) }
                    }
                }
            )
        }
    }

    // 진행 중인 묶음 전량 폐기 확인 (폐기할 개수를 함께 보여 준다)
    if (discardAll) {
        // The count includes only rows with photos, matching the condition in requestClose that
        // opens this dialog.
        val photoCount = vm.batchItems.count { it.hasPhoto }
        // Dismissing keeps the batch. Only the confirm button clears it and closes the whole
        // capture dialog.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { discardAll = false },
            title = { Text("지금까지 담은 제품 ${photoCount}개를 폐기할까요?", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "사진은 휴대폰 공용 사진첩 복사본까지 함께 삭제돼 사용자 복원할 수 없어요.",
                        style = MaterialTheme.typography.bodyMedium,
                        lineHeight = 18.sp,
                        color = AlertRed,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        "확정한 제품은 저장 버튼을 누르기 전까지 사진첩에서 안전하게 보관돼요.",
                        style = MaterialTheme.typography.bodyMedium,
                        lineHeight = 18.sp
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { discardAll = false }) {
                    Text("계속 등록하기", fontWeight = FontWeight.Black)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        discardAll = false
                        vm.clearBatch()
                        onDismiss()
                    }
                ) { Text("완전 폐기하고 닫기", fontWeight = FontWeight.Black, color = AlertRed) }
            }
        )
    }
}

/**
 * Lays out the queue list with the analysis bar pinned to its bottom. In compact mode it also
 * places the camera card below when cameraContent is given; in wide mode cameraContent is ignored.
 * Both branches pass the same arguments to itemQueue and BatchAnalysisBar.
 */
@Composable
fun itemQueueAndAnalyzeBar(
    items: List<BatchDraftItem>,
    vm: AppViewModel,
    isCompactScreen: Boolean,
    shutterHand: CameraShutterHand,
    manualImportHighlighted: Boolean,
    isStartingAd: Boolean,
    effectiveSlot: Int,
    currentlyEditingItem: BatchDraftItem?,
    step2WaitingItem: BatchDraftItem?,
    setCurrentlyEditingItem: (BatchDraftItem?) -> Unit,
    onLaunchCamera: (String, Int) -> Unit,
    startBatchAnalysis: () -> Unit,
    requestClose: () -> Unit,
    setInspectPhoto: (Pair<String, String>?) -> Unit,
    onAddExtraPhotos: (String) -> Unit = {},
    onOpenManage: (String) -> Unit = {},
    onDirectEntry: () -> Unit,
    modifier: Modifier = Modifier,
    cameraContent: (@Composable (Modifier) -> Unit)? = null
) {
    // The list state lives here so the scroll effect below can move the list that itemQueue draws.
    val lazyListState = androidx.compose.foundation.lazy.rememberLazyListState()

    // 제품 수가 바뀌면 목록 끝으로 스크롤
    LaunchedEffect(items.size) {
        // The effect is keyed on the item count, so it runs when rows are added or removed but not
        // when a photo is replaced.
        if (items.isNotEmpty()) {
            // The target index is well past the last real index, so the scroll ends at the bottom
            // of the list.
            val smoothScrollTarget = items.size + 10000
            lazyListState.animateScrollToItem(smoothScrollTarget)
        }
    }

    // Compact mode stacks the list and the camera vertically; the wide branch draws only the list
    // and the bar.
    if (isCompactScreen) {
        // 세로 스택 화면일 경우: 위(목록 + 분석 바), 아래(카메라)
        Column(modifier = modifier.fillMaxSize()) {
            // 1. 제품 목록 대기열
            Box(modifier = Modifier.weight(1f)) {
                itemQueue(
                    vm = vm,
                    items = items,
                    lazyListState = lazyListState,
                    currentlyEditingItem = currentlyEditingItem,
                    step2WaitingItem = step2WaitingItem,
                    setCurrentlyEditingItem = setCurrentlyEditingItem,
                    shutterHand = shutterHand,
                    setInspectPhoto = setInspectPhoto,
                    onLaunchCamera = onLaunchCamera,
                    onAddExtraPhotos = onAddExtraPhotos,
                    onOpenManage = onOpenManage,
                    modifier = Modifier.fillMaxSize()
                )

                // 2. 목록 하단에 분석 바 고정
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // This holds milliseconds taken at first composition and is divided by 1000
                    // when passed on. It is never updated, so the bar gets a fixed time.
                    val currentTimeSeconds = androidx.compose.runtime.remember { mutableStateOf(System.currentTimeMillis()) }

                    // Only the first five items become targets, each built from its timestamp, its
                    // index and a 1-based label; 7 items give targets labelled "제품1" to "제품5".
                    val limitedTargets = items.take(5).mapIndexed { idx, item ->
                        com.brirevel.app.BatchAnalysisTarget(item.timestamp, idx, "제품${idx+1}")
                    }

                    // The bar's proceed action goes through startBatchAnalysis, so it follows the
                    // same ad and busy checks as the dialog.
                    BatchAnalysisBar(
                        items = items,
                        freeLimit = BatchAnalysisConfig.FREE_DAILY_LIMIT,
                        isSubscribedActive = vm.isSubscribedActive,
                        usedCount = vm.batchAnalysisUsedCount,
                        priorityItemIds = vm.batchPriorityItemIds,
                        finalTargets = limitedTargets.take(5),
                        currentTimeSeconds = currentTimeSeconds.value / 1000,
                        onResetPriority = { resetBatchPriority(vm) },
                        onProceedToReview = { startBatchAnalysis() }
                    )
                }
            }

            // 3. 아래쪽 카메라
            if (cameraContent != null) {
                // With weights 1 and 2, the camera gets about two thirds of the height left over
                // and the list gets one third.
                Box(modifier = Modifier.fillMaxWidth().weight(2f).padding(top = 4.dp)) {
                    cameraContent(Modifier.fillMaxSize())
                }
            }
        }
    } else {
        // 가로(태블릿) 화면일 경우
        Column(modifier = modifier.fillMaxSize()) {
            // The list and bar take the whole column here, because the wide dialog layout draws
            // the camera in its own pane.
            Box(modifier = Modifier.weight(1f)) {
                itemQueue(
                    vm = vm,
                    items = items,
                    lazyListState = lazyListState,
                    currentlyEditingItem = currentlyEditingItem,
                    step2WaitingItem = step2WaitingItem,
                    setCurrentlyEditingItem = setCurrentlyEditingItem,
                    shutterHand = shutterHand,
                    setInspectPhoto = setInspectPhoto,
                    onLaunchCamera = onLaunchCamera,
                    onAddExtraPhotos = onAddExtraPhotos,
                    onOpenManage = onOpenManage,
                    modifier = Modifier.fillMaxSize()
                )
                // 목록 하단에 분석 바 고정
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // These are the same five capped targets as in the compact branch.
                    val limitedTargets = items.take(5).mapIndexed { idx, item ->
                        com.brirevel.app.BatchAnalysisTarget(item.timestamp, idx, "제품${idx+1}")
                    }
                    // This is a fixed timestamp, like the compact branch, remembered separately
                    // for this branch.
                    val currentTimeSeconds = androidx.compose.runtime.remember { mutableStateOf(System.currentTimeMillis()) }
                    BatchAnalysisBar(
                        items = items,
                        freeLimit = BatchAnalysisConfig.FREE_DAILY_LIMIT,
                        isSubscribedActive = vm.isSubscribedActive,
                        usedCount = vm.batchAnalysisUsedCount,
                        priorityItemIds = vm.batchPriorityItemIds,
                        finalTargets = limitedTargets.take(5),
                        currentTimeSeconds = currentTimeSeconds.value / 1000,
                        onResetPriority = { resetBatchPriority(vm) },
                        onProceedToReview = { startBatchAnalysis() }
                    )
                }
            }
        }
    }
}
