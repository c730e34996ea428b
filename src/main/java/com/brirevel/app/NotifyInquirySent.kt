/*
 * Ends a successful inquiry send: clears sending, closes the admin dialog and reports success.
 */
package com.brirevel.app

internal fun AppViewModel.notifyInquirySent(onDone: (Boolean, String) -> Unit) {
    inquirySending = false
    showAdminInquiryDialog = false
    onDone(true, "관리자에게 메시지를 보냈습니다. 확인 후 처리됩니다.")
}
