/*
 * Dismisses the current snackbar, then shows the re-login success message.
 */
package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

// 재로그인 성공 스낵바
suspend fun showReLoginSuccessSnackbar(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("✅ 다시 로그인되었습니다!")
}
