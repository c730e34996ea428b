/*
 * Links a Kakao account and returns a user-facing status message.
 */
package com.brirevel.app

import android.content.Context

/**
 * 비동기 함수 - 카카오 계정 연동
 */
suspend fun linkKakaoAccountMessage(context: Context): String {
    val accountClient = KakaoAccountClient(context)
    val mergedCount = accountClient.link()
    // Only a positive merged count is shown in the message.
    return if (mergedCount > 0) {
        "카카오 계정이 연동되었습니다! (냉장고 제품 ${mergedCount}개가 안전하게 합쳐졌습니다)"
    } else {
        "카카오 계정이 성공적으로 연동되었습니다!"
    }
}
