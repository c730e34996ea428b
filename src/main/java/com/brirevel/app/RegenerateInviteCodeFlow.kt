/*
 * Asks the client for a new invite code and writes it into the held family through copy, so the
 * group's other fields stay unchanged.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun regenerateInviteCodeFlow(
    client: FamilyClient,
    context: Context,
    busy: MutableState<Boolean>,
    family: MutableState<FamilyGroup?>
) {
    busy.value = true
    try {
        val newCode = client.regenerateInviteCode()
        // When no family is held, the state stays null and the new code is not kept.
        family.value = family.value?.copy(inviteCode = newCode)
        Toast.makeText(context, "새로운 8자리 보안 초대 코드가 발급되었습니다.", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "갱신 실패", Toast.LENGTH_SHORT).show()
    } finally {
        busy.value = false
    }
}
