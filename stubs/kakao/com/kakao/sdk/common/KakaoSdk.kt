// Stand-in for the Kakao SDK (com.kakao.sdk:v2-common), which no registry here serves: only the members the
// app calls. Sign-in is a service that is not rebuilt; see com.kakao.sdk.user.UserApiClient.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    lateinit var appKey: String
        private set

    @JvmStatic
    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }
}
