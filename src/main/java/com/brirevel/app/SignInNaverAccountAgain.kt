package com.brirevel.app

import android.content.Context

/**
 * 비동기 함수 - 네이버 계정 다시 로그인
 */
suspend fun signInNaverAccountAgain(context: Context): String {
    // Runs before signIn, so it has already run if signIn throws.
    enableCloudAiSetting(context)
    val accountClient = NaverAccountClient(context)
    accountClient.signIn()
    return "네이버 계정으로 다시 로그인되었습니다!"
}
