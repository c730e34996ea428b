package com.brirevel.app

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class KakaoAccountClient(private val context: Context) {
    suspend fun getAccessToken(): String {
        // Kakao account login opens its screen from an Activity; when none is found this throws
        // IllegalStateException before any login screen opens.
        val activity = context.findActivity() ?: error("화면 컨텍스트를 찾을 수 없습니다.")
        return suspendCancellableCoroutine { continuation ->
            UserApiClient.instance.loginWithKakaoAccount(activity) { token: OAuthToken?, error: Throwable? ->
                val accessToken = token?.accessToken
                when {
                    error is ClientError && error.reason == ClientErrorCause.Cancelled ->
                        continuation.resumeWithException(IllegalStateException("카카오 로그인이 취소되었습니다."))
                    error != null ->
                        continuation.resumeWithException(IllegalStateException("카카오 로그인 실패 (${error.message})"))
                    // A callback without a usable token is still reported as a failure.
                    !accessToken.isNullOrBlank() -> continuation.resume(accessToken)
                    else -> continuation.resumeWithException(IllegalStateException("카카오 토큰 정보를 가져오지 못했습니다."))
                }
            }
        }
    }

    suspend fun signIn() {
        val accessToken = getAccessToken()
        // Only the access token is supplied for KAKAO; the server reads the profile behind it.
        GoogleAccountClient(context).signInWithSocial(
            "KAKAO",
            "",
            "",
            accessToken
        )
    }

    suspend fun link(): Int {
        val accessToken = getAccessToken()
        return GoogleAccountClient(context).linkSocial(
            "KAKAO",
            "",
            "",
            accessToken
        )
    }
}
