/*
 * Renames the account through GoogleAccountClient, then refreshes the profile and family state and
 * notifies the caller. Any exception becomes a toast showing its message.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun changeFamilyName(
    context: Context,
    target: String,
    client: FamilyClient,
    onFamilyChanged: () -> Unit,
    busy: MutableState<Boolean>,
    currentProfile: MutableState<AccountProfile?>,
    family: MutableState<FamilyGroup?>
) {
    busy.value = true
    try {
        GoogleAccountClient(context).updateName(target)
        // Reloaded from the session after the update rather than edited locally.
        currentProfile.value = AccountSession.profile(context)
        family.value = client.fetchMyFamily()
        onFamilyChanged()
        Toast.makeText(context, "호칭이 '$target'(으)로 변경되었습니다!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "변경 실패", Toast.LENGTH_SHORT).show()
    } finally {
        // In finally, so the busy flag resets after failures too.
        busy.value = false
    }
}
