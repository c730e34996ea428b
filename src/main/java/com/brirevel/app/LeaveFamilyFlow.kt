/*
 * Leaves the current family. The server call runs first, and only if it succeeds are the local
 * group cleared, realtime sync stopped and the caller notified.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun leaveFamilyFlow(
    client: FamilyClient,
    onFamilyChanged: () -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    family: MutableState<FamilyGroup?>
) {
    busy.value = true
    try {
        client.leaveFamily()
        family.value = null
        FamilyRealtimeSync.stop()
        onFamilyChanged()
        Toast.makeText(context, "가족 연동이 해제되어 내가 등록한 제품만 표시됩니다.", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Errors are shown only as a toast and are not stored, so family keeps its previous value.
        Toast.makeText(context, e.message ?: "실패", Toast.LENGTH_SHORT).show()
    } finally {
        busy.value = false
    }
}
