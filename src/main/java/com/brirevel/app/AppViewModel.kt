/*
 * Holds the app's screen state as Compose snapshot state and runs its inventory actions. Photo
 * captures go either to the single draft or to a batch draft item. The single draft's front and
 * date paths are mirrored into SavedStateHandle so they outlive process recreation. save
 * compresses draft photos, persists the product, prunes unused drafts and clears the draft.
 * Mutating actions run on viewModelScope and do their storage work on Dispatchers.IO. Depending on
 * the action, they then refresh the trash count, flush or debounce the sync, and call refresh to
 * reload products. The busy flag keeps save, demo and analysis start from overlapping, and init
 * registers the account and family listeners that onCleared removes.
 */
package com.brirevel.app

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application, private val saved: SavedStateHandle) : AndroidViewModel(app) {
    /**
     * Counter handed to runAnalysis as the attempt number. startAnalysis pre-increments it, and
     * cancelSingleAnalysis and analyzeLocally bump it, so an earlier run's number no longer equals
     * the current value.
     */
    internal var analysisAttempt = 0
    /**
     * Job of the running single-photo analysis. cancelSingleAnalysis and analyzeLocally cancel it
     * before resetting state.
     */
    internal var analysisJob: Job? = null

    internal var batchAnalysisJob: Job? = null
    /**
     * Pending debounced sync after a delete. scheduleSyncWithQueue cancels it because it flushes
     * right away, and restoreFromTrash cancels it once nothing is queued for the active scope.
     */
    private var delayedDeleteSyncJob: Job? = null
    /**
     * This is taken at construction, replaced by AccountScopeSwitch when the account's scope
     * changes, and used for trash counts and queue checks.
     */
    internal var activeScope = AccountSession.scope(app)

    /**
     * Kept in a field so the listener is unregistered in onCleared on the same preferences it was
     * registered on in init.
     */
    private val accountPrefs = AccountSession.preferences(app)

    /**
     * Stored as a field because SharedPreferences holds change listeners only weakly, so an inline
     * lambda could be collected and stop firing. Only the "scope" key reacts; every other key is
     * ignored.
     */
    private val accountListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "scope" -> viewModelScope.launch {
                // Runs before the count refresh in the same coroutine, because the next line reads
                // activeScope, which this switch replaces.
                AccountScopeSwitch(this@AppViewModel).run()
                // The shared trash counter is read again for the scope now in use.
                TrashManager.refreshCount(getApplication(), activeScope)
            }
        }
    }
    /**
     * Used by save to turn draft captures into compressed stored copies.
     */
    val photos = PhotoAnalyzer(app)
    /**
     * Filled by refresh. It is emptied synchronously when there is no profile or the scope is
     * "guest".
     */
    var products by mutableStateOf<List<Product>>(emptyList())
        internal set

    /**
     * Set and checked first by save, demo and startAnalysis, so a second tap while one is running
     * is dropped. save and demo reset it in finally; cancelSingleAnalysis and analyzeLocally reset
     * it for analysis.
     */
    var busy by mutableStateOf(false)
        internal set

    /**
     * Single user-facing message slot. Each failing action overwrites it, and the public setter
     * lets the UI clear it.
     */
    var error by mutableStateOf<String?>(null)
        set

    /**
     * Set to null when a draft slot changes or a new analysis starts, so a result is not kept for
     * photos it was not read from.
     */
    var analysis by mutableStateOf<Analysis?>(null)
        internal set
    var analysisProblem by mutableStateOf<AnalysisProblem?>(null)
        internal set
    /**
     * True when the reading happens on the device: cloud off, a local-only request, or cloud
     * wanted while offline with a non-local endpoint.
     */
    var readingLocally by mutableStateOf(false)
        internal set

    /** 로그인 제한 안내 팝업 표시 여부 */
    var showSessionRestrictedDialog by mutableStateOf(false)

    /** 제한 안내 메시지 */
    var sessionRestrictedMessage by mutableStateOf("")

    /** true 이면 이용 제한, false 이면 만료 */
    var sessionRestrictedIsBlocked by mutableStateOf(false)

    /** 관리자 문의 다이얼로그 표시 여부 */
    var showAdminInquiryDialog by mutableStateOf(false)

    /** 문의 전송 중 상태 */
    var inquirySending by mutableStateOf(false)
    /**
     * Read once at construction. refreshAiSettings must run after the setting changes, or
     * startAnalysis keeps using the old value.
     */
    var cloudAnalysis by mutableStateOf(AiConnection.read(app).enabled)
        private set

    /**
     * Front draft path, restored from SavedStateHandle. Every writer also sets the "front" key so
     * both stay equal.
     */
    var front by mutableStateOf(saved.get<String>("front") ?: "")
        private set

    var datePhoto by mutableStateOf(saved.get<String>("datePhoto") ?: "")
        private set

    /**
     * Path of the capture in progress, held only in SavedStateHandle. Empty means no capture is
     * pending; captured reads it and resets it to empty.
     */
    var pending: String
        get() = saved.get<String>("pending") ?: ""
        set(value) {
            saved.set("pending", value)
        }
    /**
     * 0 routes the capture to the front slot; any other value routes it to the date slot.
     */
    var pendingSlot: Int
        get() = saved.get<Int>("pendingSlot") ?: 0
        set(value) {
            saved.set("pendingSlot", value)
        }
    /**
     * 다건 사진 대기실 (Draft Items)
     */
    var batchItems by mutableStateOf<List<BatchDraftItem>>(emptyList())
        internal set

    /**
     * 촬영 중인 사진이 들어갈 대기 아이템 ID
     */
    var pendingBatchId by mutableStateOf<String?>(null)
    /**
     * Latest family activity text built by the realtime listener; each event replaces the previous
     * one.
     */
    var familyAlertMessage by mutableStateOf<String?>(null)

    var batchProgressIndex by mutableStateOf(0)
        internal set
    var batchTotalCount by mutableStateOf(0)
        internal set
    var batchCurrentName by mutableStateOf("")
        internal set
    var isBatchAnalyzing by mutableStateOf(false)
        internal set

    var batchAuthError by mutableStateOf<String?>(null)
        internal set
    /** 배치 분석 일반 오류 메시지 */
    var batchGeneralError by mutableStateOf<String?>(null)
        internal set

    var showBatchCompleteDialog by mutableStateOf(false)
    var batchCompleteCount by mutableStateOf(0)
        internal set
    var batchAdRewardPending by mutableStateOf(false)
        internal set
    /** The user asked to go on to review after the batch, so the ad gate no longer holds the analysis back. */
    var applicantReviewAfterBatch by mutableStateOf(false)
    /** Batch analyses started in this session, shown against BatchAnalysisConfig.FREE_DAILY_LIMIT. */
    var batchAnalysisUsedCount by mutableStateOf(0)
        internal set
    /** Drafts marked to be read again at the next analysis (reAnalyzeBatchItem); resetBatchPriority empties it. */
    var batchPriorityItemIds by mutableStateOf<List<String>>(emptyList())
        internal set

    /**
     * Added to FamilyRealtimeSync in init and removed in onCleared. Both callbacks reload products
     * through refresh.
     */
    private val realtimeListener = object : FamilyRealtimeListener {
        override fun onInventoryUpdated() {
            refresh()
        }
        
        override fun onFamilyActivity(userName: String, action: String, productName: String) {
            // Each action code picks its own text. Unknown codes, and UPDATE with a blank product
            // name, fall back to the generic inventory update message.
            val msg = when (action) {
                "ADD" -> {
                    "✨ ${userName}님이 '${productName}'을(를) 보관함에 넣었습니다."
                }
                "USE" -> {
                    "🥛 ${userName}님이 '${productName}'을(를) 다 드셨습니다."
                }
                "DISCARD" -> {
                    "🗑️ ${userName}님이 '${productName}'을(를) 정리(폐기)했습니다."
                }
                "DELETE" -> {
                    "❌ ${userName}님이 '${productName}'을(를) 삭제했습니다."
                }
                "RESTORE" -> {
                    "🔄 ${userName}님이 이전 백업 스냅샷(${productName})을 복원했습니다."
                }
                "RESET" -> {
                    "⚠️ ${userName}님이 가족 공동 보관함을 전체 초기화했습니다. (이전 데이터는 서버에 백업됨)"
                }
                "LEAVE" -> {
                    "👋 ${userName}님이 가족에서 나갔습니다."
                }
                "JOIN" -> {
                    "🎉 ${userName}님이 가족에 참여했습니다."
                }
                "UPDATE" -> {
                    // With a blank productName there is no item to name, so the generic text is
                    // used.
                    if (productName.isNotBlank()) {
                        "✏️ ${userName}님이 '${productName}' 항목을 수정했습니다."
                    } else {
                        "🥬 ${userName}님이 가족 보관함을 업데이트했습니다."
                    }
                }
                else -> {
                    "🥬 ${userName}님이 가족 보관함을 업데이트했습니다."
                }
            }
            // Set before refresh, so the alert still shows when refresh returns early for a guest.
            familyAlertMessage = msg
            refresh()
        }
    }

    /**
     * Listeners are registered before the first refresh, so a scope change or family event during
     * start-up still leads to a reload.
     */
    init {
        accountPrefs.registerOnSharedPreferenceChangeListener(accountListener)
        FamilyRealtimeSync.addListener(realtimeListener)

        refresh()
        Reminders.schedule(app)
        InventorySync.schedule(app)
        TrashManager.refreshCount(app, activeScope)
        // 사용하지 않는 임시 사진 자동 정리
        viewModelScope.launch(Dispatchers.IO) {
            // Failures in this cleanup are swallowed, so a storage error here does not affect
            // start-up.
            runCatching {
                val products = withRepo { it.all() }
                // Every path still referenced is kept: stored products' photos, the single draft's
                // front, date and pending paths, and batch item photos.
                val usedPaths = products.flatMap { listOf(it.frontPhoto, it.datePhoto) }.toSet() + setOf(front, datePhoto, pending) + batchItems.flatMap { listOf(it.frontPhoto, it.datePhoto) }.toSet()
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Only drafts last modified more than a
                // week ago qualify.
                val cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
                // listFiles gives null for a missing folder, which is treated as no files. Only
                // plain files that are both unused and older than the cutoff are deleted.
                listOf("drafts").flatMap { File(app.filesDir, it).listFiles()?.toList() ?: emptyList() }
                    .filter { it.isFile && it.absolutePath !in usedPaths && it.lastModified() < cutoff }.forEach { it.delete() }
            }
        }
    }

    /**
     * Opens a fresh Repository per call and closes it through use, even if block throws. The
     * returned value should not need the repository to stay open.
     */
    internal fun <T> withRepo(block: (Repository) -> T): T = Repository(getApplication()).use(block)

    /** Deletes the draft captures nothing uses any more, now that [stored] holds its own copies. */
    private fun pruneDrafts(stored: Product) {
        // Unlike the start-up cleanup there is no age cutoff. Any draft not named by the draft
        // slots, the pending capture, the stored product or a batch item is deleted at once.
        val inUse = setOf(front, datePhoto, pending, stored.frontPhoto, stored.datePhoto) +
            batchItems.flatMap { listOf(it.frontPhoto, it.datePhoto) }
        // A missing drafts folder yields null, and nothing is deleted.
        File(getApplication<Application>().filesDir, "drafts").listFiles()
            ?.filter { it.isFile && it.absolutePath !in inUse }
            ?.forEach { it.delete() }
    }

    fun dismissAnalysisProblem() {
        analysisProblem = null
    }

    /** 세션 제한 팝업을 표시합니다. isBlocked=true 이면 이용 제한, false 면 만료 안내. */
    fun notifySessionRestricted(message: String = "", isBlocked: Boolean = false) {
        sessionRestrictedIsBlocked = isBlocked
        // 만료 케이스는 세션 만료로 표시
        if (!isBlocked) {
            AccountSession.markSessionExpired(getApplication(), true)
        }
        // A blank message falls back to default text chosen by isBlocked.
        sessionRestrictedMessage = message.ifBlank {
            if (isBlocked)
                "서버 이용이 제한되었습니다. 관리자에게 문의해 주세요."
            else
                "로그인 세션이 만료되었습니다. 아래에서 바로 다시 로그인해 주세요."
        }
        showSessionRestrictedDialog = true
    }

    /** 세션 제한 팝업 닫기 */
    fun dismissSessionRestrictedDialog() {
        showSessionRestrictedDialog = false
    }

    /** 배치 분석 오류 메시지 초기화 */
    fun clearBatchAuthError() {
        batchAuthError = null
        batchGeneralError = null
    }

    /** 로그인 안내 팝업에서 관리자 문의를 연다 */
    fun openAdminInquiry() {
        // Hides the restriction popup first, so the two dialogs do not show together.
        showSessionRestrictedDialog = false
        showAdminInquiryDialog = true
    }

    /** 관리자 문의 다이얼로그 닫기 */
    fun dismissAdminInquiryDialog() {
        showAdminInquiryDialog = false
    }

    /**
     * 관리자에게 사용자 문의를 전송한다.
     * 사용자가 직접 이름과 이메일을 입력한다.
     */
    fun sendAdminInquiry(name: String, email: String, content: String, onDone: (success: Boolean, message: String) -> Unit) {
        // Drops a second submit while one is in flight. The flag is cleared on both the success
        // and the failure path.
        if (inquirySending) return
        inquirySending = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                SupportClient.sendInquiry(
                    context            = getApplication(),
                    category           = "LOGIN_RESTRICTED",
                    name               = name,
                    email              = email,
                    content            = content
                )
                // Switches back to Main because Compose state and the caller's UI callback are
                // touched here.
                withContext(Dispatchers.Main) {
                    inquirySending = false
                    showAdminInquiryDialog = false
                    onDone(true, "문의가 관리자에게 전송되었습니다.\n빠른 시일 내에 답변 드리겠습니다.")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    inquirySending = false
                    // The exception text is cut to 80 characters; a null message falls back to the
                    // connection error text.
                    onDone(false, "전송 실패: ${e.message?.take(80) ?: "서버 연결 오류"}")
                }
            }
        }
    }

    fun refreshAiSettings() {
        val app = getApplication<Application>()
        cloudAnalysis = AiConnection.read(app).enabled
    }

    fun refresh() {
        val app = getApplication<Application>()
        val profile = AccountSession.profile(app)
        val scope = AccountSession.scope(app)
        // Signed out or guest: clear the list synchronously and skip the reload.
        if (profile == null || scope == "guest") {
            products = emptyList()
            return
        }
        // Uses the scope read at call time, not activeScope.
        viewModelScope.launch { refreshProducts(app, scope, this@AppViewModel) }
    }

    // 날짜 사진을 바꾸면 대기 아이템의 네 번째 필드를 false 로 되돌린다.
    fun captured(ok: Boolean) { val path = pending; pending = ""; val bId = pendingBatchId; pendingBatchId = null; if (path.isBlank()) return; if (ok && File(path).length() != 0L) { if (bId != null) { batchItems = batchItems.map { item -> if (item.id == bId) { if (pendingSlot == 0) { if (item.frontPhoto.isNotBlank()) File(item.frontPhoto).delete(); item.copy(frontPhoto = path) } else { if (item.datePhoto.isNotBlank()) File(item.datePhoto).delete(); item.copy(item.id, item.frontPhoto, path, false) } } else item } } else { if (pendingSlot == 0) { if (front.isNotBlank()) File(front).delete(); front = path; saved["front"] = path } else { if (datePhoto.isNotBlank()) File(datePhoto).delete(); datePhoto = path; saved["datePhoto"] = path }; analysis = null } } else File(path).delete() }

    /**
     * The cloud is used only when cloudAnalysis is on; the decision is made in startAnalysis.
     */
    fun analyze(onDone: () -> Unit = {}) = startAnalysis(localOnly = false, onDone = onDone)

    /**
     * Bumping analysisAttempt makes the running attempt's number stale. busy is reset here so a
     * new analysis can start right away.
     */
    fun cancelSingleAnalysis() {
        analysisAttempt += 1
        analysisJob?.cancel()
        busy = false
        readingLocally = false
        analysisProblem = null
    }

    /**
     * Cancels the running attempt and clears busy first, because startAnalysis does nothing while
     * busy is true.
     */
    fun analyzeLocally(onDone: () -> Unit) {
        analysisAttempt += 1
        analysisJob?.cancel()
        busy = false
        startAnalysis(localOnly = true, onDone = onDone)
    }

    fun prepareManual() {
        analysisProblem = null
        analysis = null
    }

    private fun startAnalysis(localOnly: Boolean, onDone: () -> Unit) {
        // A front photo is required; the date photo is optional.
        if (busy || front.isBlank()) return
        analysisProblem = null
        val cloudRequested = cloudAnalysis && !localOnly
        val initialConfig = AiConnection.read(getApplication())
        val localServer = runCatching { URI(initialConfig.endpoint).host in listOf("127.0.0.1", "localhost") }.getOrDefault(false)
        // && short-circuits, so the internet check runs only for a remote endpoint with cloud
        // wanted. Example: cloud on, remote endpoint, offline gives localFallback true and
        // readingLocally true.
        val localFallback = cloudRequested && !localServer && !hasInternet(getApplication())
        // The pre-incremented value becomes current and is also handed to this run.
        val attempt = ++analysisAttempt
        analysis = null
        readingLocally = !cloudRequested || localFallback
        busy = true
        // Kept so cancelSingleAnalysis and analyzeLocally can stop it.
        analysisJob = viewModelScope.launch {
            runAnalysis(cloudRequested, initialConfig, localFallback, attempt, onDone)
        }
    }
    /**
     * The old file is deleted only when the new path differs, so setting the same path keeps it.
     * Slot 0 is the front; any other slot is the date photo. The analysis is cleared either way.
     */
    fun setDraftPhoto(slot: Int, path: String) { if (slot == 0) { if (front.isNotBlank() && front != path) File(front).delete(); front = path; saved["front"] = path } else { if (datePhoto.isNotBlank() && datePhoto != path) File(datePhoto).delete(); datePhoto = path; saved["datePhoto"] = path }; analysis = null }

    /**
     * Deletes the slot's file and blanks both the state and its SavedStateHandle key. Slot 0 is
     * the front; any other value is the date slot.
     */
    fun clearDraftSlot(slot: Int) { if (slot == 0) { if (front.isNotBlank()) File(front).delete(); front = ""; saved["front"] = "" } else { if (datePhoto.isNotBlank()) File(datePhoto).delete(); datePhoto = ""; saved["datePhoto"] = "" }; analysis = null }

    fun clearDraft() {
        analysisProblem = null
        // Deletes the files before blanking the paths that name them; pending is left as it is.
        listOf(front, datePhoto).filter { it.isNotBlank() }.forEach { File(it).delete() }
        front = ""
        datePhoto = ""
        saved["front"] = ""
        saved["datePhoto"] = ""
        analysis = null
    }

    /**
     * New products take the draft photos where their own are blank. Edits recompress only photos
     * still under a drafts folder (either separator); other paths are kept as they are.
     */
    fun save(product: Product, isNew: Boolean, onDone: () -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            // Separates a failure before the write from one after it. After the write, the new
            // photos stay and only the message differs.
            var persisted = false
            val writtenPhotos = mutableListOf<String>()
            try {
                // Captured up front, because clearDraft later sets analysis to null.
                val learnedBarcode = analysis?.barcode.orEmpty()
                val currentUserId = AccountSession.profile(getApplication())?.id.orEmpty()
                // 항목에 사용자 ID가 비어 있으면 현재 계정 ID로 자동 채움
                val ownerFilled = if (product.ownerUserId.isBlank()) currentUserId else product.ownerUserId
                val front = if (isNew) {
                    // 제품에 사진이 없으면 현재 draft 사진을 사용한다.
                    val draftFront = if (product.frontPhoto.isBlank()) this@AppViewModel.front else product.frontPhoto
                    if (draftFront.isNotBlank()) photos.compress(draftFront).also { writtenPhotos += it } else ""
                } else if (product.frontPhoto.contains("/drafts/") || product.frontPhoto.contains("\\drafts\\")) {
                    // An edited product still pointing into drafts gets a compressed stored copy,
                    // recorded for cleanup.
                    photos.compress(product.frontPhoto).also { writtenPhotos += it }
                } else product.frontPhoto
                val date = if (isNew) {
                    val draftDate = if (product.datePhoto.isBlank()) this@AppViewModel.datePhoto else product.datePhoto
                    if (draftDate.isNotBlank()) photos.compress(draftDate).also { writtenPhotos += it } else ""
                } else if (product.datePhoto.contains("/drafts/") || product.datePhoto.contains("\\drafts\\")) {
                    photos.compress(product.datePhoto).also { writtenPhotos += it }
                } else product.datePhoto
                // 사진 경로와 소유자를 채우고 열두 번째 필드는 false 로 되돌린다.
                val resolved = product.copy(
                    product.component1(), product.component2(), product.component3(), product.component4(),
                    product.component5(), product.component6(), product.component7(), product.component8(),
                    front, date, product.component11(), false, ownerUserId = ownerFilled
                )
                val scope = AccountSession.scope(getApplication())
                // storedProduct, as returned by persistProduct, drives the pruning and the catalog
                // entry below.
                val storedProduct = withContext(Dispatchers.IO) { persistProduct(this@AppViewModel, scope, resolved, isNew) }
                // Set right after the write, so a later failure keeps the new photos and reports
                // the saved message.
                persisted = true
                if (storedProduct.frontPhoto.isNotBlank() || storedProduct.datePhoto.isNotBlank()) {
                    // Runs in its own IO coroutine so save does not wait for it. It is skipped
                    // when the stored product has no photos.
                    viewModelScope.launch(Dispatchers.IO) { pruneDrafts(storedProduct) }
                }
                // 새 제품 저장 후, 바코드가 있으면 로컬 카탈로그에 자동 등록한다.
                if (isNew && learnedBarcode.isNotBlank()) {
                    BarcodeCatalog.learn(
                        getApplication(), learnedBarcode, storedProduct.name,
                        storedProduct.category, storedProduct.storage, storedProduct.subCategory
                    )
                }
                // Only new products consume the draft. clearDraft deletes the draft originals,
                // since the compressed copies are stored.
                if (isNew) {
                    clearDraft()
                }
                // The queue is flushed before the list reloads and the caller is told.
                scheduleSyncWithQueue()
                refresh()
                onDone()
            } catch (exception: Exception) {
                // 저장 전에 실패했다면 새로 만든 사진을 지운다.
                if (!persisted) {
                    // Only the files this call produced are removed. The draft originals stay, so
                    // the user can retry.
                    writtenPhotos.forEach { File(it).delete() }
                }
                error = if (persisted) {
                    "제품은 저장했습니다. 화면을 다시 열어 확인해 주세요."
                } else {
                    "저장하지 못했습니다. 저장 공간을 확인한 뒤 다시 시도해 주세요."
                }
            } finally {
                busy = false
            }
        }
    }

    /**
     * Status changes go through save as edits (isNew false), so they share its busy guard, photo
     * handling and sync.
     */
    fun consume(product: Product, onDone: () -> Unit = {}) = save(product.copy(status = ItemStatus.USED), false, onDone)
    fun discard(product: Product, onDone: () -> Unit = {}) = save(product.copy(status = ItemStatus.DISCARDED), false, onDone)
    /** Takes back the consume or discard the repurchase sheet was opened for: the product is active again. */
    fun undoRepurchase(prompt: RepurchasePrompt, onDone: () -> Unit = {}) = save(prompt.product.copy(status = ItemStatus.ACTIVE), false, onDone)

    /**
     * 제품을 휴지통으로 이동시키고 지연 동기화를 예약합니다.
     * @param reason 사용자가 선택한 삭제 사유 메시지
     */
    fun delete(product: Product, reason: String = "직접 삭제", onDone: () -> Unit = {}) {
        // The count, debounced sync and refresh run only after the task succeeds. On failure only
        // error is set, and onDone is not called.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { DeleteProductTask(this@AppViewModel, product, reason).run() }
            }.onSuccess {
                TrashManager.refreshCount(getApplication(), activeScope)
                // Debounced rather than immediate, so several quick deletes end up in one sync.
                scheduleDebouncedDeleteSync()
                refresh()
                onDone()
            }.onFailure {
                error = "삭제하지 못했습니다. 다시 시도해 주세요."
            }
        }
    }

    /** 휴지통에서 제품을 복원 */
    fun restoreFromTrash(product: Product, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // When cancelBeforeSync reports true, no restore write follows; only the count and
            // list are refreshed.
            val wasPendingOnly = withContext(Dispatchers.IO) { cancelBeforeSync(this@AppViewModel, product) }
            if (wasPendingOnly) {
                // The debounced sync is dropped only when nothing is left queued for the active
                // scope, so other pending deletes keep it.
                if (OfflineMutationQueue.getPendingCount(getApplication(), activeScope) == 0) delayedDeleteSyncJob?.cancel()
                TrashManager.refreshCount(getApplication(), activeScope); refresh(); onDone(); return@launch
            }
            // Otherwise the product is written back as ACTIVE through restore, which also flushes
            // the queue.
            val restored = product.copy(status = ItemStatus.ACTIVE)
            restore(restored) {
                TrashManager.refreshCount(getApplication(), activeScope)
                onDone()
            }
        }
    }

    /** 휴지통에서 특정 항목 단독 진짜 삭제 */
    fun permanentlyDeleteFromTrash(productId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { PermanentDeleteTask(this@AppViewModel, productId).run() }
            TrashManager.refreshCount(getApplication(), activeScope)
            // Flushes immediately; scheduleSyncWithQueue also cancels any pending debounced delete
            // sync.
            scheduleSyncWithQueue()
            refresh()
            onDone()
        }
    }

    /** 휴지통 완전 비우기 */
    fun emptyTrash(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { EmptyTrashTask(this@AppViewModel).run() }
            TrashManager.refreshCount(getApplication(), activeScope)
            scheduleSyncWithQueue()
            refresh()
            onDone()
        }
    }

    /** 제품을 복원하고 동기화를 예약 */
    fun restore(product: Product, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { restoreProduct(this@AppViewModel, product) }
            }.onSuccess {
                // Sync, refresh and onDone run only on success; on failure only error is set.
                scheduleSyncWithQueue()
                refresh()
                onDone()
            }.onFailure {
                error = "제품을 복원하지 못했습니다."
            }
        }
    }

    /** 대기 중인 변경을 바로 보내고 동기화를 예약 */
    internal fun scheduleSyncWithQueue() {
        // 예약된 지연 동기화 취소
        delayedDeleteSyncJob?.cancel()
        // Queued mutations are flushed before the inventory sync is scheduled.
        viewModelScope.launch(Dispatchers.IO) {
            OfflineMutationQueue.flushPending(getApplication())
            InventorySync.schedule(getApplication())
        }
    }

    /** 삭제 후 지연 동기화 예약 */
    private fun scheduleDebouncedDeleteSync(delayMs: Long = 4_500L) {
        // Cancelling first restarts the delay, so only the last of several rapid deletes syncs,
        // 4,500 ms after it.
        delayedDeleteSyncJob?.cancel()
        delayedDeleteSyncJob = viewModelScope.launch(Dispatchers.IO) {
            debouncedDeleteSync(delayMs, this@AppViewModel)
        }
    }

    /** 기능을 둘러볼 수 있도록 체험용 제품 예시를 등록합니다. */
    fun demo() {
        // Shares the busy guard with save and analysis, so demo data is not written while a save
        // runs.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { DemoDataLoader(this@AppViewModel).run() }
                InventorySync.schedule(getApplication())
                refresh()
            } catch (_: Exception) {
                error = "체험 데이터를 저장하지 못했습니다."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Removes both listeners added in init, so neither keeps calling into a cleared view model.
     */
    override fun onCleared() {
        accountPrefs.unregisterOnSharedPreferenceChangeListener(accountListener)
        FamilyRealtimeSync.removeListener(realtimeListener)
    }

}
