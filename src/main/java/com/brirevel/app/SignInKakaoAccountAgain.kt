package com.brirevel.app

import android.content.Context

/**
 * 비동기 함수 - 카카오 계정 다시 로그인
 */
suspend fun signInKakaoAccountAgain(context: Context): String {
    // Runs before signIn, so it has already run if signIn throws.
    enableCloudAiSetting(context)
    val accountClient = KakaoAccountClient(context)
    accountClient.signIn()
    return "카카오 계정으로 다시 로그인되었습니다!"
}
