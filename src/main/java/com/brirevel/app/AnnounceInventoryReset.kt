/*
 * Announces that a user reset the shared inventory, after first pulling the latest data.
 */
package com.brirevel.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun announceInventoryReset(context: Context, userName: String) {
    FamilyRealtimeSync.pullLatest(context)
    // The listener calls and the system notification run on the main thread.
    withContext(Dispatchers.Main) { notifyInventoryReset(context, userName) }
    FamilyRealtimeSync.showLiveBanner("⚠️ ${userName}님이 공동 보관함을 초기화했습니다.", true, 4200L)
}
