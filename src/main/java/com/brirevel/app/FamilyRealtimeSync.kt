/*
 * Keeps a family's shared inventory in step with the server while the app runs. start launches
 * runFamilyRealtimeSync in a background IO scope and records the job, and through the loop the
 * connection, so stop can tear both down. Incoming events go through dispatchEvent, which updates
 * the shared FamilyLiveUiState flow and launches follow-up sync or announcement coroutines.
 * Registered listeners receive inventory, family-meta and activity callbacks, and showLiveBanner
 * puts a short status message into the UI state that clears itself after a delay. start only
 * connects once a profile, a family and a ready AiConnection are all present.
 */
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
     * SupervisorJob keeps one failing child coroutine, such as a sync or a banner reset, from
     * cancelling the whole scope along with the listen loop.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile internal var activeConnection: java.net.HttpURLConnection? = null
    /**
     * start() checks isActive on this job so a second listener is not launched; stop() cancels it
     * and sets it to null.
     */
    private var listenJob: Job? = null
    private var bannerResetJob: Job? = null

    internal val smartSyncMutex = Mutex()
    @Volatile internal var lastSmartSyncAt = 0L
    @Volatile internal var lastManualPingAt = 0L

    /**
     * Copy-on-write set: the notify loops iterate over a snapshot, so a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException, and adding the same
     * listener twice keeps a single entry.
     */
    internal val listeners = java.util.concurrent.CopyOnWriteArraySet<FamilyRealtimeListener>()

    fun addListener(listener: FamilyRealtimeListener) { listeners.add(listener) }
    fun removeListener(listener: FamilyRealtimeListener) { listeners.remove(listener) }

    /**
     * Calls every listener on the caller's thread; dispatchEvent switches to Dispatchers.Main
     * before its member_left callbacks.
     */
    fun notifyInventoryUpdated() {
        for (l in listeners) l.onInventoryUpdated()
    }
    fun notifyFamilyMetaChanged() {
        for (l in listeners) l.onFamilyMetaChanged()
    }

    /**
     * Mutable flow kept internal for the sync helpers; outside callers only get the read-only
     * uiState. Changes go through update {}, which retries on contention, so concurrent event
     * handlers do not overwrite each other's fields.
     */
    internal val _uiState = MutableStateFlow(FamilyLiveUiState())
    val uiState: StateFlow<FamilyLiveUiState> = _uiState.asStateFlow()

    internal fun nowTimeText(): String {
        // 24-hour hours and minutes, e.g. 14:05.
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    }

    /**
     * Example: banner A shown at t=0 and banner B at t=1000 ms: A's reset is cancelled and B stays
     * until t=4600 ms with the default 3600 ms.
     */
    internal fun showLiveBanner(message: String, highlight: Boolean = true, durationMs: Long = 3600L) {
        // Only one pending reset is kept, so an older timer cannot clear a newer banner early.
        bannerResetJob?.cancel()
        _uiState.update { it.copy(liveStatusMessage = message, liveStatusHighlight = highlight) }
        // durationMs 뒤에 같은 배너가 아직 떠 있으면 지움
        bannerResetJob = syncScope.launch {
            delay(durationMs)
            _uiState.update {
                // Compares by text: a different message set meanwhile is left alone, and the same
                // message shown again keeps only the later call's timer because the earlier one
                // was cancelled.
                if (it.liveStatusMessage == message) it.copy(liveStatusMessage = null, liveStatusHighlight = false) else it
            }
        }
    }

    /**
     * Example: [" Ann ", "", "Bo"] gives ["Ann", "Bo"]; a null array gives an empty list.
     */
    internal fun parseMembersList(arr: org.json.JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) { val n = arr.optString(i).trim(); if (n.isNotEmpty()) out.add(n) }
        return out
    }

    /** 수동 동기화 */
    fun triggerManualSync(context: Context) {
        // The application context is used so the launched coroutine does not keep an Activity
        // alive.
        val app = context.applicationContext
        syncScope.launch {
            // Reconnects first when the live stream is down, then runs the smart sync, both in
            // order inside one coroutine.
            if (!uiState.value.sseConnected) start(app, forceReconnect = true)
            syncSmart(app, manual = true)
        }
    }


    /** Smart sync against the server's family sync state (SyncSmart.kt). */
    suspend fun syncSmart(context: Context, manual: Boolean = false): Boolean {
        // Delegates to the top-level syncSmart on Dispatchers.IO and returns its result.
        return withContext(Dispatchers.IO) { com.brirevel.app.syncSmart(context, manual) }
    }

    /**
     * Pulls the latest family inventory (PullLatestFamilyInventory.kt).
     */
    suspend fun pullLatest(context: Context): Boolean {
        return withContext(Dispatchers.IO) { pullLatestFamilyInventory(context.applicationContext) }
    }



    fun start(context: Context, forceReconnect: Boolean = false) {
        val appCtx = context.applicationContext
        // Runs before any check, so the pending offline count is refreshed even when start returns
        // early.
        OfflineMutationQueue.refreshCount(appCtx)
        // Without forceReconnect, a live listener is kept and this call does nothing. With it,
        // stop() runs first and clears sseConnected, even if the checks below then return.
        if (forceReconnect) stop()
        else if (listenJob?.isActive == true) return
        // Preconditions: without a profile, a stored family or a ready AI connection, listenJob
        // stays unset and nothing listens.
        if (AccountSession.profile(appCtx) == null) return
        if (FamilySession.getFamily(appCtx) == null) return
        if (!AiConnection.read(appCtx).ready) return

        // The loop records its connection in activeConnection so that stop() can disconnect it
        // directly as well as cancel the job.
        listenJob = syncScope.launch {
            runFamilyRealtimeSync(appCtx)
        }
    }


    fun stop() {
        listenJob?.cancel()
        listenJob = null
        // Exceptions from disconnect are swallowed so the reference and sseConnected are still
        // reset.
        try { activeConnection?.disconnect() } catch (_: Exception) {}
        activeConnection = null
        // With sseConnected false, the next triggerManualSync reconnects before syncing.
        _uiState.update { it.copy(sseConnected = false) }
    }

    /**
     * Unknown types fall through the when and are ignored. Fields are read with opt* getters, so
     * missing fields take the given defaults instead of throwing.
     */
    internal fun dispatchEvent(context: Context, event: JSONObject) {
        val type = event.optString("type")
        val myUserId = AccountSession.profile(context)?.id
        when (type) {
            "presence" -> {
                // presence replaces onlineMembers even with an empty list, while inventory_updated
                // and sync_ping keep the previous list when the event's list is empty.
                val onlineCount = event.optInt("onlineCount", _uiState.value.onlineCount)
                val onlineMembers = parseMembersList(event.optJSONArray("onlineMembers"))
                _uiState.update {
                    it.copy(
                        sseConnected = true,
                        onlineCount = onlineCount,
                        onlineMembers = onlineMembers,
                    )
                }
            }
            "member_joined" -> {
                val userName = event.optString("userName", "새 구성원")
                syncScope.launch { announceMemberJoined(context, userName) }
            }
            "member_left" -> {
                val userName = event.optString("userName", "구성원")
                syncScope.launch {
                    // A failed family refresh is swallowed by runCatching so the inventory pull,
                    // listener callbacks and notification still run, and the callbacks run on
                    // Main.
                    runCatching { FamilyClient(context).fetchMyFamily() }
                    pullLatest(context)
                    withContext(Dispatchers.Main) {
                        notifyFamilyMetaChanged()
                        for (l in listeners) { l.onFamilyActivity(userName, "LEAVE", "") }
                        FamilyNotificationManager.notifyActivity(context, userName, "LEAVE", "")
                    }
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
                // optString returns an empty string, never null, so with no profile myUserId is
                // null and every update takes the else branch. Own updates only stamp the time and
                // show a banner; other members' updates go to syncFamilyActivities.
                if (eventUserId == myUserId) {
                    _uiState.update { it.copy(lastSyncTimeText = nowTimeText()) }
                    showLiveBanner("✅ 가족 냉장고에 실시간 반영 완료!", true, 3000L)
                } else {
                    syncScope.launch { syncFamilyActivities(context, userName, activities) }
                }
            }
            "inventory_reset" -> {
                val userName = event.optString("userName", "가족")
                syncScope.launch { announceInventoryReset(context, userName) }
            }
            "inventory_restored" -> {
                val userName = event.optString("userName", "가족")
                val count = event.optInt("count", 0)
                syncScope.launch { announceInventoryRestored(context, userName, count) }
            }
            "sync_ping" -> {
                val senderId = event.optString("userId")
                val senderName = event.optString("userName", "가족")
                // -1L when the event carries no revision.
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
                // Pings from this user are ignored.
                if (senderId != myUserId) {
                    syncScope.launch { confirmRealtimeSync(context, serverRev, senderName) }
                }
            }
            "media_uploaded" -> {
                val uploaderId = event.optString("uploaderUserId")
                val uploaderName = event.optString("userName", "가족")
                // Media uploaded by this user is skipped; others' uploads are fetched in the
                // background.
                if (uploaderId != myUserId) {
                    syncScope.launch { syncUploadedMedia(uploaderName, context) }
                }
            }
            "connected" -> {
                val serverRev = event.optLong("revision", -1L)
                // Example: a count of 0, or no count at all, becomes 1, so the connected device is
                // always counted.
                val onlineCount = event.optInt("onlineCount", 1).coerceAtLeast(1)
                val onlineMembers = parseMembersList(event.optJSONArray("onlineMembers"))
                // lastSyncTimeText is only filled when blank, so a reconnect keeps the earlier
                // sync time.
                _uiState.update {
                    it.copy(
                        sseConnected = true,
                        onlineCount = onlineCount,
                        onlineMembers = onlineMembers,
                        lastSyncTimeText = it.lastSyncTimeText.ifBlank { nowTimeText() },
                    )
                }
                // -1L when no revision has been stored. Both revisions and the pending count are
                // read before the launch and passed to syncAfterConnected as values.
                val localRev = AccountSession.syncPrefs(context).getLong("syncRevision", -1L)
                val pendingOffline = OfflineMutationQueue.refreshCount(context)
                syncScope.launch {
                    // 서버가 앞서 있거나 오프라인 변경이 남아 있으면 동기화
                    syncAfterConnected(serverRev, localRev, pendingOffline, context)
                }
            }
        }
    }

}

// Private helpers of the FamilyRealtimeSync object.
private suspend fun FamilyRealtimeSync.showLiveBanner(durationMs: Long, message: String) {
        delay(durationMs)
        // Hide the banner only if no newer message has replaced it in the meantime
        _uiState.update { state ->
            if (state.liveStatusMessage == message) state.copy(liveStatusMessage = null, liveStatusHighlight = false) else state
        }
    }

private fun FamilyRealtimeSync.notifyFamilyMetaChangedOnStart() {
        notifyFamilyMetaChanged()
    }

private suspend fun FamilyRealtimeSync.triggerManualSync(appCtx: Context) {
        if (!uiState.value.sseConnected) {
            start(appCtx, forceReconnect = true)
        }
        syncSmart(appCtx, manual = true)
    }
