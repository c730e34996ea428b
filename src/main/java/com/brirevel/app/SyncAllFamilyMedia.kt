/*
 * Syncs all pending family media while writing progress into two int states. It then reloads the
 * pending list, toasts the returned count and notifies the caller.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun syncAllFamilyMedia(
    context: Context,
    onFamilyChanged: () -> Unit,
    isSyncingAllMedia: MutableState<Boolean>,
    syncProgressCurrent: MutableIntState,
    syncProgressTotal: MutableIntState,
    pendingMedia: MutableState<List<PendingMediaItem>>,
    showPhotoSyncModal: MutableState<Boolean>
) {
    isSyncingAllMedia.value = true
    try {
        // count is the sync's return value, which is what the toast shows, not the last total
        // reported to the callback.
        val count = FamilyMediaSync.syncAllPendingMedia(context) { current, total ->
            syncProgressCurrent.intValue = current
            syncProgressTotal.intValue = total
        }
        pendingMedia.value = FamilyMediaSync.fetchPendingMedia(context)
        Toast.makeText(context, "${count}장의 가족 사진 동기화가 완료되었습니다!", Toast.LENGTH_SHORT).show()
        onFamilyChanged()
        // Reached only after every step above succeeds, so on error the modal stays shown.
        showPhotoSyncModal.value = false
    } catch (e: Exception) {
        Toast.makeText(context, "동기화 실패: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // In finally, so the syncing flag clears even when the sync throws.
        isSyncingAllMedia.value = false
    }
}
