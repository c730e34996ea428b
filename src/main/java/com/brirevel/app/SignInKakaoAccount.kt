/*
 * Calls enableCloudAiSetting, signs in through KakaoAccountClient, and returns a fixed success
 * message once signIn returns.
 */
package com.brirevel.app

import android.content.Context

/**
 * 비동기 함수 - 카카오 계정 로그인
 */
suspend fun signInKakaoAccount(context: Context): String {
    enableCloudAiSetting(context)
    val accountClient = KakaoAccountClient(context)
    accountClient.signIn()
    return "카카오 계정 로그인 완료! 내 보관함과 가족 연동이 연결되었습니다."
}
