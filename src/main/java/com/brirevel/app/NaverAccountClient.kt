/*
 * Runs the Naver interactive login and turns its callbacks into a suspending result.
 * getAccessToken suspends until the SDK reports success or failure, then either resumes with the
 * token or throws IllegalStateException. signIn and link each get a fresh token this way and pass
 * it, tagged "NAVER", to a GoogleAccountClient built on the same context.
 */
package com.brirevel.app

import android.content.Context
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class NaverAccountClient(private val context: Context) {
    suspend fun getAccessToken(): String {
        // Throws IllegalStateException before any login starts if no activity can be found from
        // the context.
        val activity = context.findActivity() ?: error("화면 컨텍스트를 찾을 수 없습니다.")
        return suspendCancellableCoroutine { continuation ->
            NaverIdLoginSDK.authenticate(
                activity,
                object : OAuthLoginCallback {
                    override fun onSuccess() {
                        val accessToken = NaverIdLoginSDK.getAccessToken()
                        // A success callback whose stored token is null or blank is still treated
                        // as a failure, so callers never receive an empty token.
                        if (!accessToken.isNullOrBlank()) {
                            continuation.resume(accessToken)
                        } else {
                            continuation.resumeWithException(IllegalStateException("네이버 토큰 정보를 가져오지 못했습니다."))
                        }
                    }

                    override fun onFailure(httpStatus: Int, message: String) {
                        // The SDK's last recorded error code and description are used rather than
                        // the callback's arguments, and message is only the fallback when the
                        // description is null.
                        val errorCode = NaverIdLoginSDK.getLastErrorCode().code
                        val errorDesc = NaverIdLoginSDK.getLastErrorDescription() ?: message
                        // Cancellation is matched loosely: a code equal to "canceled", or any
                        // description containing "cancel" (for example "user cancelled"), gets the
                        // cancel message instead of the generic failure.
                        if (errorCode.equals("canceled", ignoreCase = true) ||
                            errorDesc.contains("cancel", ignoreCase = true)
                        ) {
                            continuation.resumeWithException(IllegalStateException("네이버 로그인이 취소되었습니다."))
                        } else {
                            continuation.resumeWithException(
                                IllegalStateException("네이버 로그인 실패 ($errorCode: $errorDesc)")
                            )
                        }
                    }

                    // Errors go down the failure path, so the Int code arrives as httpStatus,
                    // which onFailure never reads.
                    override fun onError(errorCode: Int, message: String) {
                        onFailure(errorCode, message)
                    }
                }
            )
        }
    }

    suspend fun signIn() {
        val accessToken = getAccessToken()
        GoogleAccountClient(context).signInWithSocial(
            "NAVER",
            "",
            "",
            accessToken
        )
    }

    /**
     * Returns whatever Int linkSocial returns; a failed or cancelled login throws before
     * linkSocial is ever called.
     */
    suspend fun link(): Int {
        val accessToken = getAccessToken()
        return GoogleAccountClient(context).linkSocial(
            "NAVER",
            "",
            "",
            accessToken
        )
    }

}
