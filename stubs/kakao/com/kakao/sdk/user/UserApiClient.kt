// Stand-in for the Kakao SDK (com.kakao.sdk:v2-user), whose Kakao account login is a service that is not
// rebuilt: a login signs in at once (no UI, no network) as one fixed test Kakao user, and hands back the
// access token that the backend stand-in (stubs/server) accepts: "stub." + base64url(JSON
// {"provider":"KAKAO","id","email","name"}).
package com.kakao.sdk.user

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.kakao.sdk.auth.model.OAuthToken
import org.json.JSONObject

class UserApiClient private constructor() {

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        val claims = JSONObject()
            .put("provider", "KAKAO")
            .put("id", "3100000001")
            .put("email", "kakao.tester@example.com")
            .put("name", "카카오 테스터")
        val encoded = Base64.encodeToString(
            claims.toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        Handler(Looper.getMainLooper()).post { callback(OAuthToken("stub.$encoded"), null) }
    }

    companion object {
        @JvmStatic
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
