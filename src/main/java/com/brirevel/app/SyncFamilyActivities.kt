/*
 * Applies a family member's changes by marking the shared UI state as syncing, waiting for
 * pullLatest, starting the pending media sync without waiting for it, and then clearing the flag.
 * On the main thread it picks a banner message from the first activity and passes each activity to
 * every registered listener. ADD entries also raise a new-product notification. With no
 * activities, it reports a generic UPDATE instead. The banner is shown last.
 */
package com.brirevel.app

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

internal suspend fun CoroutineScope.syncFamilyActivities(
    context: Context,
    userName: String,
    activities: JSONArray?
) {
    FamilyRealtimeSync._uiState.update {
        it.copy(
            isSyncing = true,
            liveStatusMessage = "🔄 ${userName}님의 변경사항 동기화 중..."
        )
    }

    FamilyRealtimeSync.pullLatest(context)

    // Launched as a child of the caller's scope, so this function can return before media sync
    // finishes; a failure there is caught rather than reaching the scope.
    launch {
        try {
            FamilyMediaSync.syncAllPendingMedia(context)
        } catch (e: Throwable) {
            // Media sync failures are ignored.
        }
    }

    // isSyncing is cleared right after the pull, not after the media upload.
    FamilyRealtimeSync._uiState.update { it.copy(isSyncing = false, lastSyncTimeText = FamilyRealtimeSync.nowTimeText()) }

    var bannerMsg = "✨ ${userName}님의 변경사항 실시간 반영 완료!"
    withContext(Dispatchers.Main) {
        if (activities != null && activities.length() > 0) {
            val addedNames = ArrayList<String>()
            val addedIds = ArrayList<String>()

            val firstAct = activities.getJSONObject(0)
            val firstAction = firstAct.optString("action")
            val firstName = firstAct.optString("productName")

            // Only the first entry decides the message; e.g. three entries starting with an ADD of
            // 'Milk' give the "'Milk' 외 2건 추가!" form.
            bannerMsg = when (firstAction) {
                "ADD" -> {
                    if (activities.length() > 1) "✨ ${userName}님이 '${firstName}' 외 ${activities.length() - 1}건 추가!"
                    else "✨ ${userName}님이 '${firstName}' 추가 완료!"
                }
                "USE" -> "🥛 ${userName}님이 '${firstName}' 소비 완료!"
                "DELETE" -> "❌ ${userName}님이 '${firstName}' 삭제 반영!"
                "DISCARD" -> "🗑️ ${userName}님이 '${firstName}' 폐기 정리!"
                "UPDATE" -> "✏️ ${userName}님이 '${firstName}' 수정 완료!"
                else -> "✨ ${userName}님의 변경사항 실시간 반영 완료!"
            }

            for (i in 0 until activities.length()) {
                val act = activities.getJSONObject(i)
                val action = act.optString("action")
                val productName = act.optString("productName")
                val productId = act.optString("productId")

                // Entries with blank names are left out of the notification, and a blank id alone
                // is dropped, so addedIds can be shorter than addedNames.
                if (action == "ADD" && productName.isNotBlank()) {
                    addedNames.add(productName)
                    if (productId.isNotBlank()) addedIds.add(productId)
                }

                for (listener in FamilyRealtimeSync.listeners) {
                    listener.onFamilyActivity(userName, action, productName)
                }
            }

            if (addedNames.isNotEmpty()) {
                FamilyNotificationManager.notifyNewProducts(context, userName, addedNames, productIds = addedIds)
            }
        } else {
            for (listener in FamilyRealtimeSync.listeners) {
                listener.onFamilyActivity(userName, "UPDATE", "")
            }
            FamilyNotificationManager.notifyActivity(context, userName, "UPDATE", "")
        }
    }

    FamilyRealtimeSync.showLiveBanner(
        message = bannerMsg,
        highlight = true,
        durationMs = 4200
    )
}
