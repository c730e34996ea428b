package com.brirevel.app

import android.content.Context
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * 가족 실시간 동기화 — 서버 이벤트 수신, 스마트 동기화, 라이브 상태/배너 관리.
 */
object FamilyRealtimeSync {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Written from the listener coroutine on IO and read by stop() on the caller's thread.
     */
    @Volatile private var activeConnection: java.net.HttpURLConnection? = null
    private var listenJob: Job? = null
    private var bannerResetJob: Job? = null

    private val smartSyncMutex = Mutex()
    @Volatile private var lastSmartSyncAt = 0L
    @Volatile private var lastManualPingAt = 0L

    /**
     * Copy-on-write lets listeners be added or removed while a notify loop iterates. Adding the
     * same listener twice has no effect.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<FamilyRealtimeListener>()

    fun addListener(listener: FamilyRealtimeListener) { listeners.add(listener) }
    fun removeListener(listener: FamilyRealtimeListener) { listeners.remove(listener) }

    fun notifyInventoryUpdated() {
        for (l in listeners) l.onInventoryUpdated()
    }
    fun notifyFamilyMetaChanged() {
        for (l in listeners) l.onFamilyMetaChanged()
    }

    private val _uiState = MutableStateFlow(FamilyLiveUiState())
    val uiState: StateFlow<FamilyLiveUiState> = _uiState.asStateFlow()

    private fun nowTimeText(): String {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    }

    private fun showLiveBanner(message: String, highlight: Boolean = true, durationMs: Long = 3600L) {
        // Cancelling the previous timer keeps it from clearing a repeat of the same message too
        // early.
        bannerResetJob?.cancel()
        _uiState.update { it.copy(bannerMessage = message, bannerHighlight = highlight) }
        // durationMs 뒤에 같은 배너가 아직 떠 있으면 지움
        bannerResetJob = syncScope.launch {
            delay(durationMs)
            _uiState.update {
                // Clear only if this is still the same text. If a newer banner replaced it, the
                // older timer leaves it alone.
                if (it.bannerMessage == message) it.copy(bannerMessage = null, bannerHighlight = false) else it
            }
        }
    }

    private fun parseMembersList(arr: org.json.JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        // Names are trimmed and blank entries dropped. A null array yields an empty list.
        for (i in 0 until arr.length()) { val n = arr.optString(i).trim(); if (n.isNotEmpty()) out.add(n) }
        return out
    }

    /** 수동 동기화 */
    fun triggerManualSync(context: Context) {
        // The application context is kept so the coroutine holds no Activity.
        val app = context.applicationContext
        syncScope.launch {
            syncSmart(app, manual = true)
            // This runs whatever syncSmart returned, so the page is signalled even when the sync
            // was skipped or already up to date.
            withContext(Dispatchers.Main) { PwaBridge.triggerFamilyFallbackSyncNow() }
        }
    }


    suspend fun syncSmart(context: Context, manual: Boolean = false): Boolean {
        return withContext(Dispatchers.IO) {
            val app = context.applicationContext
            if (OfflineMutationQueue.refreshCount(app) > 0) OfflineMutationQueue.flushIfOnline(app)
            if (AccountSession.profile(app) == null) return@withContext false
            val familyCode = FamilySession.getFamily(app)?.familyCode ?: return@withContext false
            if (familyCode.isBlank()) return@withContext false
            if (!AiConnection.read(app).ready) return@withContext false
            // tryLock does not wait: a second call made while a sync is running returns false
            // right away. The request is dropped, not queued. The checks above run outside the
            // lock, so the offline queue can be flushed even when this sync is then skipped.
            if (!smartSyncMutex.tryLock()) return@withContext false
            try {
                val appCtx = app
                val prefs = AccountSession.syncPrefs(appCtx)
                val localRev = prefs.getLong("syncRevision", -1L)
                val serverRev = runCatching { JSONObject(ApiClient(appCtx).syncRevision(familyCode)).optLong("revision", 0L) }.getOrElse { 0L }
                // If the revision request fails, serverRev falls back to 0. With no stored
                // revision (-1), 0 > -1 and a full sync still runs. With any stored revision of 0
                // or more, the sync stops here. This return sits inside the try, so finally still
                // releases the mutex.
                if (serverRev <= localRev) return@withContext false // already up to date
                // A chat fetch failure is ignored on purpose, so the snapshot is still fetched.
                try { ApiClient(app).fetchAllChat(familyCode).let { j -> FamilyRotation.updateFromChat(app, j) } } catch (_: Exception) {}
                val resp = ApiClient(appCtx).fetchFamilySnapshot()
                // A disbanded family is not persisted and lastSyncTimeText is left unchanged.
                if (resp.optBoolean("disbanded")) return@withContext false
                AccountSession.persistFamily(appCtx, resp)
                val lastSync = nowTimeText()
                _uiState.update { it.copy(lastSyncTimeText = lastSync) }
                // Signal PWA to run syncApp()
                withContext(Dispatchers.Main) {
                    PwaBridge.triggerFamilyFallbackSyncNow()
                }
                true
            } catch (e: Exception) {
                android.util.Log.w("FamilyRealtimeSync", "syncSmart failed: ${e.message}")
                false
            } finally {
                smartSyncMutex.unlock()
            }
        }
    }

    /**
     * Lightweight pull — fetches the latest chat messages.
     */
    suspend fun pullLatest(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val client = ApiClient(context.applicationContext)
                val family = FamilySession.getFamily(context.applicationContext)
                val chatResp = client.fetchAllChat(family?.familyCode)
                PwaBridge.injectFamilyCloudData(context, chatResp, null)
                true
            } catch (e: Exception) {
                android.util.Log.w("FamilyRealtimeSync", "pullLatest failed: ${e.message}")
                false
            }
        }
    }



    fun start(context: Context, forceReconnect: Boolean = false) {
        val appCtx = context.applicationContext
        OfflineMutationQueue.refreshCount(appCtx)
        // Without forceReconnect, a live listener is kept and this call does nothing. With it,
        // stop() runs first and sets isLive to false, even if the checks below then return.
        if (forceReconnect) stop()
        else if (listenJob?.isActive == true) return
        if (AccountSession.profile(appCtx) == null) return
        if (FamilySession.getFamily(appCtx) == null) return
        if (!AiConnection.read(appCtx).ready) return

        // onConnected records the connection so that stop() can disconnect it directly as well as
        // cancel the job.
        listenJob = syncScope.launch {
            FamilyClient(appCtx).listenEvents(
                onConnected = { connection -> activeConnection = connection },
                onEvent = { event -> dispatchEvent(appCtx, event) },
            )
        }
    }


    fun stop() {
        listenJob?.cancel()
        listenJob = null
        // Disconnect errors are swallowed so the state below is always reset.
        try { activeConnection?.disconnect() } catch (_: Exception) {}
        activeConnection = null
        _uiState.update { it.copy(isLive = false) }
    }

    private fun dispatchEvent(context: Context, event: JSONObject) {
        val type = event.optString("type")
        val myUserId = AccountSession.profile(context)?.id
        when (type) {
            "presence" -> {
                // If onlineCount is missing, the current count is kept.
                val onlineCount = event.optInt("onlineCount", _uiState.value.onlineCount)
                val onlineMembers = parseMembersList(event.optJSONArray("onlineMembers"))
                _uiState.update {
                    it.copy(
                        isLive = true,
                        onlineCount = onlineCount,
                        onlineMembers = onlineMembers,
                    )
                }
            }
            "member_joined" -> {
                val userName = event.optString("userName", "새 구성원")
                syncScope.launch {
                    runCatching { FamilyClient(context).fetchMyFamily() }
                    pullLatest(context)
                    withContext(Dispatchers.Main) {
                        notifyFamilyMetaChanged()
                        for (l in listeners) { l.onFamilyActivity(userName, "JOIN", null) }
                        FamilyNotificationManager.notifyActivity(context, userName, "JOIN", null)
                    }
                }
            }
            "member_left" -> {
                val userName = event.optString("userName", "구성원")
                syncScope.launch {
                    runCatching { FamilyClient(context).fetchMyFamily() }
                    pullLatest(context)
                    withContext(Dispatchers.Main) {
                        notifyFamilyMetaChanged()
                        for (l in listeners) { l.onFamilyActivity(userName, "LEAVE", "") }
                        FamilyNotificationManager.notifyActivity(context, userName, "LEAVE", "")
                    }
                    // The banner is shown after listeners and the notification have been told.
                    showLiveBanner("👋 ${userName}님이 가족 공유를 해제했습니다.", false, 3800L)
                }
            }
            "inventory_updated" -> {
                val eventUserId = event.optString("userId")
                val userName = event.optString("userName", "가족")
                val activities = event.optJSONArray("activities")
                val onlineCount = event.optInt("onlineCount", _uiState.value.onlineCount)
                val onlineMembers = parseMembersList(event.optJSONArray("onlineMembers"))
                _uiState.update {
                    it.copy(
                        onlineCount = onlineCount,
                        onlineMembers = if (onlineMembers.isNotEmpty()) onlineMembers else it.onlineMembers,
                    )
                }
                // The change came from this user, so the inventory is not refetched. Only the time
                // and a confirmation banner are updated.
                if (eventUserId == myUserId) {
                    _uiState.update { it.copy(lastSyncTimeText = nowTimeText()) }
                    showLiveBanner("✅ 가족 냉장고에 실시간 반영 완료!", true, 3000L)
                } else {
                    syncScope.launch {
                        FamilyClient(context).fetchItems(AccountSession.syncPrefs(context))
                        withContext(Dispatchers.Main) {
                            notifyInventoryUpdated()
                            if (activities != null && activities.length() > 0) {
                                val firstAct = activities.getJSONObject(0)
                                val actName = firstAct.optString("userName", userName)
                                val action = firstAct.optString("action", "SAVE")
                                val itemName = firstAct.optString("itemName", "식재료")
                                for (l in listeners) { l.onFamilyActivity(actName, action, itemName) }
                                FamilyNotificationManager.notifyActivity(context, actName, action, itemName)
                            }
                        }
                    }
                }
            }
            "inventory_reset" -> {
                val userName = event.optString("userName", "가족")
                syncScope.launch {
                    FamilyClient(context).fetchItems(AccountSession.syncPrefs(context))
                    withContext(Dispatchers.Main) { notifyInventoryUpdated(); for (l in listeners) { l.onFamilyActivity(userName, "RESET_INVENTORY", null) }; FamilyNotificationManager.notifyActivity(context, userName, "RESET_INVENTORY", null) }
                }
            }
            "inventory_restored" -> {
                val userName = event.optString("userName", "가족")
                val count = event.optInt("count", 0)
                syncScope.launch {
                    FamilyClient(context).fetchItems(AccountSession.syncPrefs(context))
                    // Zero or a missing count gives an empty detail instead of "0개".
                    val detail = if (count > 0) "${count}개" else ""
                    withContext(Dispatchers.Main) { notifyInventoryUpdated(); for (l in listeners) { l.onFamilyActivity(userName, "RESTORE", detail) }; FamilyNotificationManager.notifyActivity(context, userName, "RESTORE", detail) }
                }
            }
            "sync_ping" -> {
                val senderId = event.optString("userId")
                val senderName = event.optString("userName", "가족")
                val serverRev = event.optLong("revision", -1L)
                val onlineCount = event.optInt("onlineCount", _uiState.value.onlineCount)
                val onlineMembers = parseMembersList(event.optJSONArray("onlineMembers"))
                _uiState.update {
                    it.copy(
                        onlineCount = onlineCount,
                        onlineMembers = if (onlineMembers.isNotEmpty()) onlineMembers else it.onlineMembers,
                        lastSyncTimeText = nowTimeText(),
                    )
                }
                // Pings from this user are ignored. A ping with no revision gives -1. It never
                // exceeds a local value, whose default is also -1, so it never pulls.
                if (senderId != myUserId) {
                    syncScope.launch {
                        // smart sync: only fetch when server revision is AHEAD of local
                        val localRev = AccountSession.syncPrefs(context)
                            .getLong("syncRevision", -1L)
                        if (serverRev > localRev) {
                            pullLatest(context)
                        }
                    }
                }
            }
            "media_uploaded" -> {
                val uploaderId = event.optString("uploaderUserId")
                val uploaderName = event.optString("userName", "가족")
                if (uploaderId != myUserId) {
                    syncScope.launch { android.util.Log.i("FamilyRealtimeSync", "media_uploaded by $uploaderName — refreshing recipes") }
                }
            }
            "connected" -> {
                val serverRev = event.optLong("revision", -1L)
                // At least 1, which counts this device even if the server sends 0 or omits the
                // field.
                val onlineCount = event.optInt("onlineCount", 1).coerceAtLeast(1)
                val onlineMembers = parseMembersList(event.optJSONArray("onlineMembers"))
                _uiState.update {
                    it.copy(
                        isLive = true,
                        onlineCount = onlineCount,
                        onlineMembers = onlineMembers,
                        lastSyncTimeText = it.lastSyncTimeText.ifBlank { nowTimeText() },
                    )
                }
                val localRev = AccountSession.syncPrefs(context).getLong("syncRevision", -1L)
                // The pending count is read now, before the launch. A missing revision (-1) still
                // syncs when offline changes are waiting.
                val pendingOffline = OfflineMutationQueue.refreshCount(context)
                syncScope.launch {
                    // 서버가 앞서 있거나 오프라인 변경이 남아 있으면 동기화
                    if (serverRev > localRev || pendingOffline > 0) syncSmart(context)
                }
            }
        }
    }

}
