/*
 * Joins a family by invite code from a coroutine and reports through the Compose state holders
 * passed in. Busy is raised and old errors cleared. The joined group and its activities are
 * stored, realtime sync is started and then pulled, and the caller is notified. Any failure
 * becomes errorMsg text.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun joinFamilyFlow(
    client: FamilyClient,
    context: Context,
    onFamilyChanged: () -> Unit,
    busy: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    inputInviteCode: MutableState<String>,
    family: MutableState<FamilyGroup?>,
    activities: MutableState<List<FamilyActivity>>
) {
    busy.value = true
    errorMsg.value = null
    try {
        val joined = client.joinFamily(inputInviteCode.value)
        family.value = joined
        activities.value = client.fetchActivities()
        FamilyRealtimeSync.start(context)
        // Pull the family's shared records right after joining.
        FamilyRealtimeSync.pullLatest(context)
        onFamilyChanged()
        Toast.makeText(context, "\'${joined?.name}\'에 참여하여 제품 목록이 하나로 합쳐졌습니다!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        errorMsg.value = e.message ?: "초대 코드를 확인해 주세요."
    } finally {
        busy.value = false
    }
}
