package com.brirevel.app

import android.content.Context

// ════════════════════════════════════════════════════════════════════════════
//  계정 작업 — "로그인"
//
//  클라우드 AI 설정을 켠 뒤 Google 계정으로 로그인하고 안내 문자열을 돌려준다.
// ════════════════════════════════════════════════════════════════════════════

suspend fun signInWithGoogle(context: Context): String {
    // The cloud AI setting is enabled first and stays enabled even if signIn throws.
    enableCloudAiSetting(context)
    GoogleAccountClient(context).signIn()
    return "Google 계정 로그인 완료! 내 보관함과 가족 연동이 연결되었습니다."
}
