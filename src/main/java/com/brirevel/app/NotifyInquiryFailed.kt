/*
 * Ends a failed inquiry send: clears the sending flag and reports the error text.
 */
package com.brirevel.app

internal fun AppViewModel.notifyInquiryFailed(onDone: (Boolean, String) -> Unit, e: Exception) {
    inquirySending = false
    onDone(false, e.message ?: "전송 중 오류가 발생했습니다. 잠시 후 다시 시도해 주세요.")
}
