/*
 * Creates a family from the entered name and stores it and its activities in Compose state. It
 * then starts realtime sync, pulls the latest data and notifies the caller. Failures go to
 * errorMsg instead of a toast.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun createFamily(
    context: Context,
    onFamilyChanged: () -> Unit,
    client: FamilyClient,
    busy: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    newFamilyName: MutableState<String>,
    family: MutableState<FamilyGroup?>,
    activities: MutableState<List<FamilyActivity>>
) {
    busy.value = true
    // Clears any earlier error so a retry does not show a stale message.
    errorMsg.value = null
    try {
        val created = client.createFamily(newFamilyName.value)
        family.value = created
        activities.value = client.fetchActivities()
        FamilyRealtimeSync.start(context)
        FamilyRealtimeSync.pullLatest(context)
        onFamilyChanged()
        Toast.makeText(
            context,
            "가족이 생성되었습니다! 내 보관함 제품이 가족 보관함으로 연동되었습니다.",
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        errorMsg.value = e.message ?: "가족 생성에 실패했습니다."
    } finally {
        // In finally, so the busy flag resets whether creation succeeds or throws.
        busy.value = false
    }
}
