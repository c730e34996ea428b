package com.brirevel.app

import android.content.Context

// ════════════════════════════════════════════════════════════════════════════
//  계정 작업 — 네이버 계정 연동
//
//  Naver 계정을 연동하고, 합쳐진 제품 수에 따라 안내 문구를 구성해 돌려준다.
// ════════════════════════════════════════════════════════════════════════════

suspend fun linkNaverAccount(context: Context): String {
    val merged = NaverAccountClient(context).link()
    // Zero or a negative merged count gives the plain message without a product count.
    return if (merged > 0)
        "네이버 계정이 연동되었습니다! (냉장고 제품 ${merged}개가 안전하게 합쳐졌습니다)"
    else
        "네이버 계정이 성공적으로 연동되었습니다!"
}
