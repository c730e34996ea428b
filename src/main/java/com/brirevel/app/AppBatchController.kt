/*
 * Manages a batch of product drafts held in AppViewModel.batchItems. Photo slots are filled,
 * retaken or skipped, and then analyzeBatch reads each incomplete draft in one cancellable
 * coroutine stored in batchAnalysisJob. saveBatch then turns the valid drafts into products,
 * commits them and removes them from the list. Each edit builds a new list and assigns it to
 * batchItems rather than changing a draft in place. Any path that drops or replaces a photo
 * deletes its file on disk, except cleanupEmptyBatchItems, which only filters the list. busy and
 * isBatchAnalyzing keep a second analysis or save from starting while one runs.
 */
package com.brirevel.app

import android.app.Application
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Appends a new empty draft at the end of the list and returns it so the caller can use its id.
 */
internal fun AppViewModel.addBatchItem(): BatchDraftItem =
    BatchDraftItem().also { batchItems = batchItems + it }

/**
 * Slot 0 is the front photo and any other slot is the date photo. The old file is deleted only
 * when it differs from the new path, so setting the same path twice keeps the file.
 */
internal fun AppViewModel.setBatchPhoto(id: String, slot: Int, path: String) {
    batchItems = batchItems.map {
        if (it.id == id) {
            if (slot == 0) {
                if (it.frontPhoto.isNotBlank() && it.frontPhoto != path) File(it.frontPhoto).delete()
                it.copy(frontPhoto = path)
            } else {
                if (it.datePhoto.isNotBlank() && it.datePhoto != path) File(it.datePhoto).delete()
                // A real date photo overrides an earlier skip, so dateSkipped is cleared.
                it.copy(datePhoto = path, dateSkipped = false)
            }
        } else {
            it
        }
    }
}

/**
 * After marking the skip, a new empty draft is appended only if every draft has a photo and fewer
 * than MAX_BATCH_ITEMS drafts do. For example, three drafts that all have photos get a fourth,
 * empty one; if any draft lacks a photo, nothing is added.
 */
internal fun AppViewModel.skipBatchDatePhoto(id: String) {
    batchItems = batchItems.map {
        if (it.id == id) it.copy(dateSkipped = true) else it
    }
    val hasPhotos = batchItems.count { it.hasPhoto }
    if (hasPhotos < MAX_BATCH_ITEMS && batchItems.all { it.hasPhoto }) {
        addBatchItem()
    }
}

/**
 * Deletes the slot's file and blanks its path, keeping the draft. Retaking the date slot also
 * clears dateSkipped, so the date must be taken or skipped again.
 */
internal fun AppViewModel.retakeBatchSlot(id: String, slot: Int) {
    batchItems = batchItems.map {
        if (it.id == id) {
            if (slot == 0) {
                if (it.frontPhoto.isNotBlank()) File(it.frontPhoto).delete()
                it.copy(frontPhoto = "")
            } else {
                if (it.datePhoto.isNotBlank()) File(it.datePhoto).delete()
                it.copy(datePhoto = "", dateSkipped = false)
            }
        } else {
            it
        }
    }
}

/**
 * Keeps only drafts with a photo. No files are deleted here.
 */
internal fun AppViewModel.cleanupEmptyBatchItems() {
    batchItems = batchItems.filter { it.hasPhoto }
}

/**
 * Replaces the draft with the same id. An unknown id leaves the list unchanged and does not append
 * anything.
 */
internal fun AppViewModel.updateBatchItem(updated: BatchDraftItem) {
    batchItems = batchItems.map { if (it.id == updated.id) updated else it }
}

/**
 * An unknown id returns early. Otherwise both photo files are deleted before the draft is dropped.
 */
internal fun AppViewModel.removeBatchItem(id: String) {
    val item = batchItems.firstOrNull { it.id == id } ?: return
    listOf(item.frontPhoto, item.datePhoto).filter(String::isNotBlank).forEach { File(it).delete() }
    batchItems = batchItems.filter { it.id != id }
}

/**
 * Full reset: it cancels any running analysis, zeroes every progress and error field, and deletes
 * all draft photo files. cancelBatchAnalysis, by contrast, keeps the drafts and counters.
 */
internal fun AppViewModel.clearBatch() {
    val app = getApplication<Application>()
    batchAnalysisJob?.cancel()
    isBatchAnalyzing = false
    busy = false
    batchAdRewardPending = false
    batchAuthError = null
    batchGeneralError = null
    batchProgressIndex = 0
    batchTotalCount = 0
    batchCurrentName = ""
    showBatchCompleteDialog = false
    batchCompleteCount = 0
    BatchNotificationManager.cancel(app)
    batchItems.flatMap { listOf(it.frontPhoto, it.datePhoto) }
        .filter(String::isNotBlank)
        .forEach { File(it).delete() }
    batchItems = emptyList()
}

/**
 * Stops the analysis but keeps the drafts, their photos and any results already written. The
 * finally block in the analysis job also clears the flags once the cancellation reaches it.
 */
internal fun AppViewModel.cancelBatchAnalysis() {
    val app = getApplication<Application>()
    batchAnalysisJob?.cancel()
    isBatchAnalyzing = false
    busy = false
    batchAdRewardPending = false
    showBatchCompleteDialog = false
    BatchNotificationManager.cancel(app)
}

/**
 * Hides the completion prompt and removes the batch notification together.
 */
internal fun AppViewModel.dismissBatchCompleteDialog() {
    showBatchCompleteDialog = false
    BatchNotificationManager.cancel(getApplication<Application>())
}

/**
 * Returns true only when a job was launched. It returns false if an analysis is already running,
 * if no draft has a photo, or if cloud analysis is chosen but the session has expired.
 */
internal fun AppViewModel.analyzeBatch(
    forceLocal: Boolean = false,
    deferCompletePrompt: Boolean = false,
    onDone: () -> Unit = {},
): Boolean {
    if (isBatchAnalyzing) return false
    val items = batchItems
    if (items.none { it.hasPhoto }) return false
    val app = getApplication<Application>()

    val validItems = items.filter { it.hasPhoto }
    // The choice between cloud and local analysis is made once, at launch, and holds for every
    // draft in this run.
    val useCloud = !forceLocal && cloudAnalysis && AiConnection.read(app).ready

    batchAuthError = null
    batchGeneralError = null

    // The session check happens before any state is marked running. Only the total count and the
    // auth error are set, so the UI can show how many drafts are waiting.
    if (useCloud && AccountSession.isSessionExpired(app)) {
        val message = "로그인 세션이 만료되었습니다. 다시 로그인하면 바로 이어서 분석해요."
        batchTotalCount = validItems.size
        batchAuthError = message
        notifySessionRestricted(message, false)
        return false
    }

    batchTotalCount = validItems.size
    batchProgressIndex = 0
    batchCompleteCount = 0
    batchAdRewardPending = deferCompletePrompt
    isBatchAnalyzing = true
    busy = true
    // The usage counter goes up once per launched run, not once per draft.
    batchAnalysisUsedCount++

    batchAnalysisJob = viewModelScope.launch {
        try {
            validItems.forEachIndexed { index, item ->
                batchProgressIndex = index + 1
                batchCurrentName = item.name.ifBlank { "제품 #${index + 1}" }

                BatchNotificationManager.showProgress(app, batchProgressIndex, batchTotalCount, batchCurrentName)

                // Only drafts missing a name or an expiry are analyzed. Complete drafts are
                // counted as done without any reading.
                if (item.name.isBlank() || item.expiry == null) {
                    val ocrPhoto = if (item.frontPhoto.isBlank()) item.datePhoto else item.frontPhoto
                    // 인증 오류나 취소가 아니면 기기 로컬 분석으로 대체하고, 그것도 실패하면 건너뛴다
                    val analysis = runCatching {
                        // The cloud is used only when a front photo exists. Otherwise the local
                        // reader gets the date photo in place of the front photo.
                        if (useCloud && item.frontPhoto.isNotBlank()) {
                            GeminiAnalyzer(app).analyze(ocrPhoto, item.datePhoto)
                        } else {
                            photos.analyze(ocrPhoto, item.datePhoto)
                        }
                    }.recoverCatching { e ->
                        if (e is CancellationException || e is ServerException && e.status in listOf(401, 403)) {
                            // Rethrowing inside recoverCatching keeps the failure, and getOrElse
                            // below throws it again. A 401/403 or a cancellation therefore ends
                            // the whole loop instead of skipping one draft.
                            throw e
                        }
                        val local = photos.analyze(ocrPhoto, item.datePhoto)
                        local.copy(
                            source = "📱 로컬 간이인식 (서버 응답 지연)",
                            warnings = (listOf("서버 AI 응답 지연으로 기기 로컬에서 간이 분석되었습니다.") + local.warnings).distinct()
                        )
                    }.getOrElse { e ->
                        if (e is CancellationException || e is ServerException && e.status in listOf(401, 403)) {
                            throw e
                        }
                        // Both cloud and local reading failed, so this draft is left unchanged and
                        // the loop continues.
                        null
                    }

                    if (analysis != null) {
                        // The live draft, not the launch copy, so edits and retaken photos made
                        // during the analysis are kept.
                        val live = batchItems.firstOrNull { it.id == item.id } ?: item
                        val nextName = live.name.ifBlank { analysis.name }
                        // Category and storage come from the analysis only when the draft had no
                        // name. A user-entered name keeps the user's category and storage too.
                        val nextCategory = if (live.name.isNotBlank()) live.category else analysis.category
                        val nextSubtitle = live.subtitle.ifBlank { analysis.subtitle }
                        val nextSubCategory = live.subCategory.ifBlank { analysis.subCategory.ifBlank { ProductSubCategories.guess(nextName, nextCategory) } }
                        val nextStorage = if (live.name.isNotBlank()) live.storage else analysis.storage
                        // The expiry is filled only when the analysis found exactly one date. With
                        // two candidates, expiry stays null and both are kept in dateCandidates.
                        val nextExpiry = live.expiry ?: analysis.dates.singleOrNull()
                        val nextBarcode = live.barcode.ifBlank { analysis.barcode ?: "" }
                        // Already-confirmed drafts stay confirmed. Otherwise a draft is confirmed
                        // only when a name and exactly one date were read.
                        val nextConfirmed = live.isConfirmed || (analysis.name.isNotBlank() && analysis.dates.size == 1)

                        val analysed = live.copy(
                            name = nextName,
                            subtitle = nextSubtitle,
                            subCategory = nextSubCategory,
                            category = nextCategory,
                            storage = nextStorage,
                            expiry = nextExpiry,
                            dateCandidates = analysis.dates,
                            dateKind = analysis.dateKind,
                            isConfirmed = nextConfirmed,
                            rawText = analysis.rawText,
                            warnings = analysis.warnings,
                            barcode = nextBarcode,
                            source = analysis.source,
                            isChild = ChildProductClassifier.verify(
                                live.isChild || analysis.isChild,
                                nextName,
                                nextSubtitle,
                                analysis.subCategory,
                                analysis.rawText,
                            ),
                        )
                        // Only this draft is replaced, by its analysed copy. Other drafts, and drafts
                        // added after launch, are kept as they are.
                        batchItems = batchItems.map { if (it.id == live.id) analysed else it }
                    }
                }
                // This counts drafts processed, including those skipped because they were complete
                // or could not be read.
                batchCompleteCount = index + 1
            }
            batchCompleteCount = validItems.size
            // While batchAdRewardPending is set (from deferCompletePrompt), the dialog and
            // completion notification are held back, but onDone still runs.
            if (!batchAdRewardPending) {
                showBatchCompleteDialog = true
                BatchNotificationManager.showComplete(app, validItems.size)
            }
            onDone()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled. The finally block still
            // clears the running flags.
            throw e
        } catch (e: Exception) {
            if (e is ServerException && e.status in listOf(401, 403)) {
                // 403 with a device or user block code is reported as blocked. Any other 401/403
                // is treated as an expired session, using the server message or a fixed fallback.
                val isBlocked = e.status == 403 && e.serverCode in listOf("device_blocked", "user_blocked")
                val message = e.message?.takeIf { it.isNotBlank() } ?: "로그인 세션이 만료되었습니다. 다시 로그인해 주세요."
                batchAuthError = message
                notifySessionRestricted(message, isBlocked)
            } else {
                val message = "일부 제품의 글자를 분석하는 중 오류가 발생했습니다."
                batchGeneralError = message
                error = message
            }
            BatchNotificationManager.cancel(app)
        } finally {
            isBatchAnalyzing = false
            busy = false
        }
    }
    return true
}

/**
 * Only drafts passing isValid are saved. Invalid drafts stay in the list, and the call does
 * nothing while busy.
 */
internal fun AppViewModel.saveBatch(onDone: () -> Unit) {
    val validItems = batchItems.filter { it.isValid }
    if (validItems.isEmpty() || busy) return
    val app = getApplication<Application>()
    busy = true

    viewModelScope.launch {
        // Synchronized because buildProducts may add paths from concurrent children. It records
        // the files to remove if the save fails before the commit.
        val createdFiles = Collections.synchronizedList(mutableListOf<String>())
        var databaseCommitted = false
        try {
            // With no profile, an empty user id is passed on.
            val userId = AccountSession.profile(app)?.id.orEmpty()
            // Waits for every child that buildProducts launches in this scope. A failing
            // child cancels its siblings and rethrows here.
            val productsToSave = coroutineScope {
                buildProducts(
                    validItems = validItems,
                    model = this@saveBatch,
                    currentUserId = userId,
                    createdFiles = createdFiles,
                )
            }
            val dataScope = AccountSession.scope(app)
            val finalProductsToSave = withContext(Dispatchers.IO) {
                mergeAndSaveProducts(productsToSave, app, dataScope)
            }
            // Set just after the database write. From here, created files belong to saved products
            // and must not be deleted on failure.
            databaseCommitted = true
            // The photo upload runs in its own job and is not awaited, so a failed upload does not
            // reach this catch block or undo the save.
            viewModelScope.launch(Dispatchers.IO) { uploadSavedProductPhotos(finalProductsToSave, app) }

            val validIdSet = validItems.map { it.id }.toSet()
            validItems.filter { it.barcode.isNotBlank() }.forEach {
                BarcodeCatalog.learn(app, it.barcode, it.name, it.category, it.storage, it.subCategory)
            }
            validItems
                .flatMap { listOf(it.frontPhoto, it.datePhoto) }
                .filter(String::isNotBlank)
                .forEach { File(it).delete() }
            // Only saved drafts are removed, and the completion prompt is cleared when no
            // remaining draft has a photo.
            batchItems = batchItems.filter { it.id !in validIdSet }
            if (batchItems.none { it.hasPhoto }) {
                showBatchCompleteDialog = false
                batchCompleteCount = 0
                BatchNotificationManager.cancel(app)
            }
            scheduleSyncWithQueue()
            refresh()
            onDone()
        } catch (exception: Exception) {
            // Before the commit, created files are deleted and a storage failure is reported.
            // After it, the products exist and the user is only asked to check the screen.
            if (!databaseCommitted) createdFiles.forEach { File(it).delete() }
            error = if (databaseCommitted) {
                "제품을 저장했습니다. 화면을 다시 확인해 주세요."
            } else {
                "일괄 저장에 실패했습니다. 저장 공간을 확인해 주세요."
            }
        } finally {
            busy = false
        }
    }
}

/**
 * Marks one draft to be read again: its read results are dropped, so the next analysis (through the
 * ad gate) analyses it anew, and it is listed in batchPriorityItemIds.
 */
internal fun reAnalyzeBatchItem(vm: AppViewModel, id: String) {
    val item = vm.batchItems.firstOrNull { it.id == id } ?: return
    vm.updateBatchItem(item.copy(name = "", expiry = null, dateCandidates = emptyList(), isConfirmed = false))
    // Removing and re-adding the id moves it to the end without duplicates. For example, [a, b]
    // with id a becomes [b, a].
    vm.batchPriorityItemIds = vm.batchPriorityItemIds - id + id
}

/**
 * Empties the priority list without touching any draft.
 */
internal fun resetBatchPriority(vm: AppViewModel) {
    vm.batchPriorityItemIds = emptyList()
}
