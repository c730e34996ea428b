/*
 * Builds a Korean user-facing message from an HTTP status and an optional server code and passes
 * it up as the exception message, while keeping both inputs readable.
 */
package com.brirevel.app

/**
 * serverCode defaults to empty, so a status given without a code gets that status's generic
 * message.
 */
class ServerException(
    val status: Int,
    val serverCode: String = "",
) : IllegalStateException(
    when (status) {
        /**
         * Under 400, only invalid_invite_code and invalid_email get specific text, and any other
         * code gets the generic one.
         */
        400 -> if (serverCode == "invalid_invite_code") "올바른 가족 초대 코드를 입력해 주세요 (8자리 영문·숫자)." else if (serverCode == "invalid_email") "올바른 이메일 주소를 입력해 주세요." else "입력한 정보를 다시 확인해 주세요."
        401 -> when (serverCode) {
            "session_expired" -> "로그인 세션이 만료되었습니다. 다시 로그인해 주세요."
            "challenge_expired" -> "로그인 대기 시간이 초과되었습니다. 다시 시도해 주세요."
            "invalid_google_token", "invalid_social_token" -> "소셜 로그인 인증에 실패했습니다. 다시 시도해 주세요."
            else -> "로그인이 만료되었거나 서버 이용이 제한되었습니다. 다시 로그인하거나 관리자에게 확인해 주세요."
        }
        403 -> when (serverCode) {
            "user_blocked" -> "이 계정의 서버 이용이 제한되었습니다. 관리자에게 문의해 주세요."
            "device_blocked" -> "이 기기의 서버 이용이 차단되었습니다. 관리자에게 문의해 주세요."
            "sign_in_required" -> "로그인이 필요한 작업입니다. 다시 로그인해 주세요."
            "host_rejected", "https_required" -> "서버 보안 연결 설정(HTTPS)이 필요합니다."
            "owner_only" -> "가족 방장만 초대 코드를 재발급할 수 있습니다."
            else -> "서버 이용이 제한되었습니다. 관리자에게 문의해 주세요."
        }
        /**
         * The same invalid_invite_code gets different text here than under 400, so the status
         * picks the message.
         */
        404 -> if (serverCode == "invalid_invite_code") "존재하지 않는 초대 코드입니다. 오타가 없는지 확인해 주세요." else "요청한 대상을 찾을 수 없습니다."
        409 -> if (serverCode == "already_in_family") "이미 소속된 가족 냉장고가 있습니다. 기존 가족 연동 해제 후 다시 시도해 주세요." else "다른 기기에서 보관함이 변경되었습니다. 최신 보관함을 동기화해 주세요."
        410 -> if (serverCode == "invite_code_expired") "만료된 초대 코드입니다. 가족 방장에게 새 초대 코드 재발급을 요청해 주세요." else "만료된 요청입니다."
        413 -> "전송할 데이터가 너무 큽니다."
        429 -> if (serverCode == "invite_rate_limited") "잘못된 초대 코드가 5회 이상 입력되어 보안을 위해 15분간 참여가 제한되었습니다." else "요청 한도를 초과했습니다. 잠시 후 다시 시도해 주세요."
        /**
         * 503 ignores serverCode, and unlisted statuses such as 500 reach the last branch, which
         * embeds the number.
         */
        503 -> "AI 모델 또는 서버 설정을 확인해 주세요."
        else -> "서버 요청에 실패했습니다 ($status). 잠시 후 다시 시도해 주세요."
    },
)
