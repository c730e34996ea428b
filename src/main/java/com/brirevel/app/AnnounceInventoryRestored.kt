/*
 * Announces that a user restored a backup of count items, after pulling the latest data before
 * notifying.
 */
package com.brirevel.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun announceInventoryRestored(context: Context, userName: String, count: Int) {
    FamilyRealtimeSync.pullLatest(context)
    withContext(Dispatchers.Main) { notifyInventoryRestored(context, userName, count) }
    // The banner is shown only after the main-thread notification block has finished.
    FamilyRealtimeSync.showLiveBanner("🔄 ${userName}님이 백업(${count}개)을 복원했습니다!", true, 4200L)
}
