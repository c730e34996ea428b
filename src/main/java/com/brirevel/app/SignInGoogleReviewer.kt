/*
 * Signs in with the reviewer test code, calling enableCloudAiSetting first, then returns a fixed
 * success message.
 */
package com.brirevel.app

import android.content.Context

/**
 * 비동기 함수 - 심사관 테스트 로그인
 */
suspend fun signInGoogleReviewer(context: Context, codeToUse: String): String {
    enableCloudAiSetting(context)
    val accountClient = GoogleAccountClient(context)
    accountClient.signInAsReviewer(codeToUse)
    return "심사관 테스트 계정으로 로그인되었습니다! 샘플 품목이 준비되었습니다."
}
