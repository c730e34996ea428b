// Stand-in for the Naver login SDK (com.navercorp.nid:oauth), which no registry here serves and whose login
// is a service that is not rebuilt: authenticate signs in at once (no UI, no network) as one fixed test Naver
// user, and the access token is the one the backend stand-in (stubs/server) accepts: "stub." +
// base64url(JSON {"provider":"NAVER","id","email","name"}).
package com.navercorp.nid

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.navercorp.nid.oauth.NidOAuthErrorCode
import com.navercorp.nid.oauth.OAuthLoginCallback
import org.json.JSONObject

object NaverIdLoginSDK {
    private var accessToken: String? = null
    private var lastErrorCode = NidOAuthErrorCode.NONE
    private var lastErrorDescription: String? = null

    @JvmStatic
    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
    }

    @JvmStatic
    fun authenticate(activity: Activity, callback: OAuthLoginCallback) {
        val claims = JSONObject()
            .put("provider", "NAVER")
            .put("id", "naver-tester-0001")
            .put("email", "naver.tester@example.com")
            .put("name", "네이버 테스터")
        accessToken = "stub." + Base64.encodeToString(
            claims.toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        lastErrorCode = NidOAuthErrorCode.NONE
        lastErrorDescription = null
        Handler(Looper.getMainLooper()).post { callback.onSuccess() }
    }

    @JvmStatic
    fun getAccessToken(): String? = accessToken

    @JvmStatic
    fun getLastErrorCode(): NidOAuthErrorCode = lastErrorCode

    @JvmStatic
    fun getLastErrorDescription(): String? = lastErrorDescription
}
