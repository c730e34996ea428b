// Stand-in for the Kakao SDK (com.kakao.sdk:v2-common): the client-side error a login callback receives.
package com.kakao.sdk.common.model

enum class ClientErrorCause { Cancelled }

class ClientError(val reason: ClientErrorCause, val msg: String = reason.name) : RuntimeException(msg)
