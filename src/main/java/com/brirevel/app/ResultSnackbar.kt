package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

// 결과 스낵바 (기존 스낵바 dismiss 후 표시)
suspend fun showResultSnackbar(snackbar: SnackbarHostState, resultMsg: String) {
    // Replaces the visible snackbar rather than queueing behind it.
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(resultMsg)
}
