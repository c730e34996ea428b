package com.brirevel.app

import android.content.Context

/**
 * 비동기 함수 - 구글 계정으로 다시 로그인
 */
suspend fun signInGoogleAccount(context: Context): String {
    // Runs before signIn, so it has already run if signIn throws.
    enableCloudAiSetting(context)
    val accountClient = GoogleAccountClient(context)
    accountClient.signIn()
    return "Google 계정으로 다시 로그인되었습니다!"
}
