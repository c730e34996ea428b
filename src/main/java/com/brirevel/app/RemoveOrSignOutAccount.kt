package com.brirevel.app

import android.content.Context

// ════════════════════════════════════════════════════════════════════════════
//  계정 작업 — "delete"(회원 탈퇴) / 그 밖(로그아웃)
//
//  "delete" 면 계정을 삭제하고, 아니면 로그아웃한 뒤 결과에 맞는 안내 문자열을
//  돌려준다.
// ════════════════════════════════════════════════════════════════════════════

suspend fun removeOrSignOutAccount(action: String, context: Context): String {
    // Only the exact string "delete" removes the account; any other action signs out.
    if (action == "delete") {
        GoogleAccountClient(context).deleteAccount()
        return "회원 탈퇴가 완료되었습니다."
    }
    // The result of signOut picks the message: true asks to sign in again.
    val remote = GoogleAccountClient(context).signOut()
    return if (remote) "로그아웃되었습니다. 원하는 계정으로 다시 로그인해 주세요."
           else "이 기기에서 로그아웃되었습니다."
}
