/*
 * Sends a support inquiry, then updates the three Compose states the caller passes in. The sending
 * flag is cleared on both success and failure. The dialog stays open after a failure so the user
 * can retry.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ════════════════════════════════════════════════════════════════════════════
//  고객센터 — "관리자에게 문의" 전송
//
//  문의를 보낸 뒤 메인 스레드에서 전송 중 상태와 대화상자를 닫고 안내 문구를
//  표시한다. 실패하면 오류 메시지를 표시한다.
// ════════════════════════════════════════════════════════════════════════════

suspend fun sendAdminInquiry(
    context: Context,
    name: String,
    email: String,
    msg: String,
    inquirySending: MutableState<Boolean>,
    showAdminInquiryDialog: MutableState<Boolean>,
    message: MutableState<String>,
) {
    try {
        // The category is always "LOGIN_RESTRICTED", whatever the inputs.
        SupportClient.sendInquiry(context, "LOGIN_RESTRICTED", name, email, msg)
        // State writes switch to the main thread whichever dispatcher runs this suspend call.
        withContext(Dispatchers.Main) {
            inquirySending.value = false
            showAdminInquiryDialog.value = false
            message.value = "관리자에게 메시지를 보냈습니다. 확인 후 처리됩니다."
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Resetting here as well keeps the sending flag from staying true after an exception.
            inquirySending.value = false
            // The fixed fallback text is shown only when the exception message is null.
            message.value = e.message
                ?: "전송 중 오류가 발생했습니다. 잠시 후 다시 시도해 주세요."
        }
    }
}
