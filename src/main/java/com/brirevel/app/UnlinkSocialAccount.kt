package com.brirevel.app

import android.content.Context

// ════════════════════════════════════════════════════════════════════════════
//  계정 작업 — 소셜 계정 연동 해제
//
//  연동된 소셜 계정 하나를 해제하고 "<공급자> 계정 연동이 해제되었습니다." 안내를 돌려준다.
// ════════════════════════════════════════════════════════════════════════════

suspend fun unlinkSocialAccount(
    context: Context,
    targetProvider: String,
    providerTitle: String,
): String {
    // targetProvider goes to the client; providerTitle only appears in the returned message.
    GoogleAccountClient(context).unlinkSocial(targetProvider)
    return "$providerTitle 계정 연동이 해제되었습니다."
}
