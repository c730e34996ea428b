/*
 * Uploads all local photos, then reloads the pending-media list, raising isCheckingMedia for the
 * duration.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun uploadAndRefreshPendingMedia(
    context: Context,
    isCheckingMedia: MutableState<Boolean>,
    pendingMedia: MutableState<List<PendingMediaItem>>
) {
    isCheckingMedia.value = true
    FamilyMediaSync.uploadAllLocalPhotos(context)
    pendingMedia.value = FamilyMediaSync.fetchPendingMedia(context)
    // With no try/finally, this reset and the toast happen only when both sync calls return
    // normally.
    isCheckingMedia.value = false
    Toast.makeText(context, "내 사진을 공유하고 최신 사진 상태를 확인했습니다.", Toast.LENGTH_SHORT).show()
}
