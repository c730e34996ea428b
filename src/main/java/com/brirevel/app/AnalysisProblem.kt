/*
 * Maps a failed photo analysis to one of six user-facing messages, each a title and an
 * explanation; from() chooses the entry by exception type and, for ServerException, by its HTTP
 * status.
 */
package com.brirevel.app

import java.io.IOException

enum class AnalysisProblem(
    val title: String,
    val explanation: String,
) {
    OFFLINE("인터넷에 연결되어 있지 않아요", "인터넷 연결을 확인하거나, 휴대폰에서 사진 속 글자를 읽어 계속할 수 있어요."),
    CONNECTION("사진 분석에 연결하지 못했어요", "인터넷 연결이 불안정하거나 분석 서비스가 잠시 응답하지 않을 수 있어요."),
    LIMIT("지금은 온라인 분석을 이용하기 어려워요", "이용 가능한 분석 횟수를 모두 사용했거나 요청이 몰리고 있어요. 잠시 후 다시 시도해 주세요."),
    ACCOUNT("온라인 분석 연결을 확인해 주세요", "이 기기의 서버 연결이 만료되었거나 사용이 제한되었어요. 설정에서 연결 상태를 확인해 주세요."),
    IMAGE("사진을 분석하지 못했어요", "사진이 흐리거나 읽을 수 없는 형식일 수 있어요. 글자 읽기를 시도하거나 사진을 다시 찍어 주세요."),
    SERVICE("온라인 분석이 잠시 어려워요", "분석 서비스가 응답하지 않거나 결과를 확인하지 못했어요. 잠시 후 다시 시도해 주세요.");

    companion object {
        fun from(error: Exception): AnalysisProblem {
            return when {
                // Checked first, so a server status decides the result; for example 429 gives
                // LIMIT and 500 falls to SERVICE.
                error is ServerException -> when (error.status) {
                    401, 403 -> ACCOUNT
                    429 -> LIMIT
                    400, 413 -> IMAGE
                    else -> SERVICE
                }
                // I/O failures carry no status and count as connection problems.
                error is IOException -> CONNECTION
                error is IllegalArgumentException -> IMAGE
                else -> SERVICE
            }
        }
    }
}
