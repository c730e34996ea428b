package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

// ════════════════════════════════════════════════════════════════════════════
//  계정 작업 — "닉네임 바꾸기"
//
//  서버에 새 닉네임을 반영(updateName)한 뒤, 세션 프로필을 다시 읽어
//  account 상태를 갱신하고 성공 안내 문자열을 돌려준다.
// ════════════════════════════════════════════════════════════════════════════

suspend fun updateAccountName(
    context: Context,
    target: String,
    account: MutableState<AccountProfile?>,
): String {
    // If updateName throws, account keeps its old value and no message is returned.
    GoogleAccountClient(context).updateName(target)
    // The profile is re-read from the session only after the server update succeeds.
    account.value = AccountSession.profile(context)
    return "닉네임이 '${target}'(으)로 변경되었습니다!"
}
