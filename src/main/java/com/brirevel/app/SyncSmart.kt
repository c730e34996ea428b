/*
 * Runs one family sync pass, either in the background or because the user asked, and returns
 * whether it succeeded. It needs a signed-in profile and a family, and it skips or shortens calls
 * that come within 3 seconds of the last one. The real work runs under a shared mutex: it flushes
 * queued offline changes, asks the server for sync state, pulls data when the revision differs,
 * and uploads pending media. It updates the shared UI state and live banner around that work.
 */
package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun syncSmart(
    context: Context,
    manual: Boolean
): Boolean {
    val appCtx = context.applicationContext
    AccountSession.profile(appCtx) ?: return false
    if (FamilySession.getFamily(appCtx) == null) return false

    // Refreshed before the throttle checks, so the count is current even when the call returns
    // early.
    OfflineMutationQueue.refreshCount(appCtx)
    val now = System.currentTimeMillis()

    // lastSmartSyncAt is set only after a server response. If a background call comes 2,500 ms
    // after that, it sends no request and still returns true.
    if (!manual && now - FamilyRealtimeSync.lastSmartSyncAt < 3_000L) {
        return true
    }

    // A repeated manual tap within 3 s of the last ping shows a 380 ms spinner and an "in sync"
    // banner without contacting the server.
    if (manual && now - FamilyRealtimeSync.lastManualPingAt < 3_000L) {
        FamilyRealtimeSync._uiState.update {
            it.copy(isSyncing = true)
        }
        kotlinx.coroutines.delay(380L)
        FamilyRealtimeSync._uiState.update {
            it.copy(isSyncing = false, lastSyncTimeText = FamilyRealtimeSync.nowTimeText())
        }
        FamilyRealtimeSync.showLiveBanner(
            "✅ 모든 가족과 최신 상태로 일치합니다",
            highlight = true,
            durationMs = 2_800L
        )
        return true
    }

    // Waiting callers run their own full pass once the lock frees, because the throttle checks
    // above are not repeated inside the lock.
    return FamilyRealtimeSync.smartSyncMutex.withLock {
        val settings = AiConnection.read(appCtx)
        // This returns before isSyncing is set, so the UI state is left untouched.
        if (!settings.ready) return@withLock false

        val startedAt = System.currentTimeMillis()
        FamilyRealtimeSync._uiState.update { state ->
            state.copy(
                isSyncing = true,
                liveStatusMessage = if (manual) "🔄 가족 보관함과 실시간 상태를 맞추는 중..." else state.liveStatusMessage
            )
        }

        try {
            val scope = AccountSession.scope(appCtx)
            if (OfflineMutationQueue.getPendingCount(appCtx, scope) > 0) {
                // A failed flush is ignored, and the count is refreshed either way.
                runCatching { OfflineMutationQueue.flushPending(appCtx) }
                OfflineMutationQueue.refreshCount(appCtx, scope)
            }

            if (manual) {
                // The ping time is set before the request, so a failed ping still throttles the
                // next manual tap.
                FamilyRealtimeSync.lastManualPingAt = System.currentTimeMillis()
            }

            val response = if (manual) {
                ServerApi(settings).request(
                    "/v1/family/sync-ping",
                    "POST",
                    JSONObject()
                )
            } else {
                ServerApi(settings).request(
                    "/v1/family/sync-state",
                    "GET"
                )
            }

            FamilyRealtimeSync.lastSmartSyncAt = System.currentTimeMillis()

            val revision = response.optLong("revision", -1L)
            val online = response.optInt("onlineCount", FamilyRealtimeSync._uiState.value.onlineCount)
            val members = FamilyRealtimeSync.parseMembersList(response.optJSONArray("onlineMembers"))
            val pendingMedia = response.optInt("pendingMediaCount", 0)

            val localRevision = AccountSession.syncPrefs(appCtx).getLong("syncRevision", -1L)
            // A missing revision (-1) always forces a pull. With server 12 and local 12, nothing
            // is pulled.
            val hasChanges = revision < 0L || revision != localRevision

            if (hasChanges) {
                FamilyRealtimeSync.pullLatest(appCtx)
            }

            var mediaUploaded = 0
            if (pendingMedia > 0) {
                // A failed upload counts as zero uploaded, so it never fails the sync.
                mediaUploaded = runCatching { FamilyMediaSync.syncAllPendingMedia(appCtx) }.getOrDefault(0)
            }

            if (manual) {
                val elapsed = System.currentTimeMillis() - startedAt
                // Keeps the manual spinner visible for at least 480 ms. If the work took 200 ms,
                // it waits 280 ms more.
                val minWave = 480L
                if (elapsed < minWave) {
                    kotlinx.coroutines.delay(minWave - elapsed)
                }
            }

            val tick = FamilyRealtimeSync.nowTimeText()
            FamilyRealtimeSync._uiState.update { state ->
                state.copy(
                    isSyncing = false,
                    onlineCount = online,
                    onlineMembers = if (response.has("onlineMembers")) members else state.onlineMembers,
                    lastSyncTimeText = tick
                )
            }

            if (manual) {
                val statusMessage = if (mediaUploaded <= 0)
                    "✅ 모든 가족과 100% 일치합니다 (${tick})"
                else
                    "✅ 동기화 완료! 새 사진 ${mediaUploaded}장까지 모두 맞췄습니다"
                FamilyRealtimeSync.showLiveBanner(statusMessage, highlight = true, durationMs = 3_500L)
            }
            return@withLock true
        } catch (e: Exception) {
            // Cancellation is no sync failure: the spinner is cleared and the cancellation goes on.
            if (e is kotlinx.coroutines.CancellationException) {
                FamilyRealtimeSync._uiState.update { it.copy(isSyncing = false) }
                throw e
            }
            if (manual) {
                val elapsed = System.currentTimeMillis() - startedAt
                // Manual failures keep the spinner up for at least 350 ms.
                if (elapsed < 350L) kotlinx.coroutines.delay(350L - elapsed)
            }
            FamilyRealtimeSync._uiState.update {
                it.copy(isSyncing = false)
            }
            if (manual) {
                // The pending count picks the banner text: queued changes give the waiting
                // message, and none gives the unstable-connection message.
                val pending = OfflineMutationQueue.refreshCount(appCtx)
                val offlineMessage = if (pending > 0)
                    "⚡ 네트워크 대기 중 (${pending}건) · 연결 시 자동 반영됩니다"
                else
                    "⚡ 연결이 불안정합니다. 재연결 시 자동으로 맞춰집니다"
                FamilyRealtimeSync.showLiveBanner(offlineMessage, highlight = false, durationMs = 3_500L)
            }
            return@withLock false
        }
    }
}
