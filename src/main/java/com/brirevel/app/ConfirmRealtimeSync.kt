/*
 * Confirms a sync signalled by senderName: sets isSyncing, pulls only on a revision mismatch,
 * uploads pending media while ignoring errors, then clears the flag, stamps the time and shows a
 * highlighted banner.
 */
package com.brirevel.app

import android.content.Context

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun confirmRealtimeSync(
    context: Context,
    serverRev: Long,
    senderName: String
) {
    FamilyRealtimeSync._uiState.update { it.copy(isSyncing = true) }
    val localRev = AccountSession.syncPrefs(context).getLong("syncRevision", -1L)
    // A negative serverRev never pulls; e.g. server 7 against stored 7 skips the pull, while
    // against -1 (nothing stored) it pulls.
    if (serverRev >= 0L && serverRev != localRev) {
        FamilyRealtimeSync.pullLatest(context)
    }
    try {
        FamilyMediaSync.syncAllPendingMedia(context)
    } catch (e: Throwable) {
        // Media sync failures are ignored; the confirmation still completes.
    }
    delay(380L)
    FamilyRealtimeSync._uiState.update { it.copy(isSyncing = false, lastSyncTimeText = FamilyRealtimeSync.nowTimeText()) }
    FamilyRealtimeSync.showLiveBanner(
        message = "🔄 ${senderName}님과 실시간 동기화 확인 완료!",
        highlight = true,
        durationMs = 3800
    )
}
