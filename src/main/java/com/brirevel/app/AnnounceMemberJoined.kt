/*
 * Refreshes family data, notifies on the main thread, then shows a join banner.
 */
package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun announceMemberJoined(context: Context, userName: String) {
    // Fetch failures are swallowed so the pull still runs.
    runCatching { FamilyClient(context).fetchMyFamily() }
    FamilyRealtimeSync.pullLatest(context)
    withContext(Dispatchers.Main) { notifyMemberJoined(context, userName) }
    FamilyRealtimeSync.showLiveBanner("🎉 ${userName}님이 가족 냉장고에 합류했습니다!", true, 4_200L)
}
