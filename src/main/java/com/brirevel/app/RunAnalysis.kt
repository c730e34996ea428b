/*
 * Runs one photo analysis attempt using either cloud or on-device reading, and publishes the
 * result only while attempt still equals analysisAttempt. Cloud failures that are not account
 * problems fall back to local reading with a warning. Errors set analysisProblem for cloud runs,
 * or an error message otherwise.
 */
package com.brirevel.app

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun AppViewModel.runAnalysis(useCloud: Boolean, initialConfig: AiConnection, isOffline: Boolean, attempt: Int, onDone: () -> Unit) {
    try {
        // Without a ready connection, a cloud run stops here as an account problem; the finally
        // block still clears busy.
        if (useCloud && !initialConfig.ready) {
            analysisProblem = AnalysisProblem.ACCOUNT
            return
        }
        val analysisResult = if (useCloud && !isOffline) {
            try {
                GeminiAnalyzer(getApplication()).analyze(front, datePhoto)
            } catch (error: Throwable) {
                // Cancellation is rethrown so that a cancelled job does not fall back to local
                // reading.
                if (error is kotlinx.coroutines.CancellationException) throw error
                // Throwables that are not Exceptions are wrapped so that AnalysisProblem.from can
                // classify them.
                val cloudProblem = AnalysisProblem.from(if (error is Exception) error else Exception(error))
                if (cloudProblem == AnalysisProblem.ACCOUNT) throw error // 계정/정책 문제는 로컬 대체 금지
                readingLocally = true
                val fallback = photos.analyze(front, datePhoto)
                fallback.copy(
                    source = "📱 로컬 간이인식 (자동 전환)",
                    warnings = (listOf("서버 AI 연결이 지연되어 휴대폰 자체 인식으로 자동 전환되었습니다.") + fallback.warnings).distinct()
                )
            }
        } else if (isOffline) {
            // 오프라인이면 기기 자체 인식 결과임을 표시
            val localFallback = photos.analyze(front, datePhoto)
            localFallback.copy(
                source = "📱 로컬 간이인식 (오프라인)",
                warnings = (listOf("오프라인 상태여서 휴대폰 자체 인식으로 분석되었습니다.") + localFallback.warnings).distinct()
            )
        } else {
            photos.analyze(front, datePhoto)
        }
        coroutineContext.ensureActive()
        // If a newer attempt has advanced analysisAttempt, this result is stale, so it is dropped
        // without calling onDone.
        if (attempt != analysisAttempt) return
        analysis = analysisResult
        onDone()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        if (attempt != analysisAttempt) return
        if (useCloud) {
            val problem = AnalysisProblem.from(e)
            analysisProblem = problem
            if (problem == AnalysisProblem.ACCOUNT) {
                // 403 이면서 차단 코드일 때만 기기/사용자 차단으로 본다.
                val isDeviceBlocked = e is ServerException && e.status == 403 &&
                    e.serverCode in listOf("device_blocked", "user_blocked")
                notifySessionRestricted(e.message.orEmpty(), isDeviceBlocked)
            }
        } else {
            error = "사진 속 글자를 읽지 못했어요. 글자가 선명하게 보이도록 다시 찍거나 직접 입력해 주세요."
        }
    } finally {
        // Only the current attempt resets the busy flags, so a stale attempt cannot clear the
        // indicator of a newer one.
        if (attempt == analysisAttempt) {
            busy = false
            readingLocally = false
        }
    }
}
