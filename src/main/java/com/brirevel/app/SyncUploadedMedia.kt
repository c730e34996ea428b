/*
 * Loads pending uploaded media while the UI state is marked as syncing, then shows a banner only
 * if something was loaded.
 */
package com.brirevel.app

import android.content.Context

import kotlinx.coroutines.flow.update

internal suspend fun syncUploadedMedia(uploaderName: String, context: Context) {
    FamilyRealtimeSync._uiState.update { it.copy(isSyncing = true) }
    // A failed media sync counts as zero items loaded, so the syncing flag is still cleared and no
    // banner appears.
    val localLoaded = runCatching { FamilyMediaSync.syncAllPendingMedia(context) }.getOrDefault(0)
    FamilyRealtimeSync._uiState.update { it.copy(isSyncing = false, lastSyncTimeText = FamilyRealtimeSync.nowTimeText()) }
    if (localLoaded > 0) {
        FamilyRealtimeSync.showLiveBanner("🖼️ ${uploaderName}님이 찍은 제품 사진 반영 완료!", true, 3200L)
    }
}
