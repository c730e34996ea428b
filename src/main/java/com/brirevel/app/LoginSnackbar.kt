package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

/**
 * Dismisses any visible snackbar, then suspends while showing the login prompt.
 */
suspend fun showLoginSnackbar(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("🔐 로그인 후 제품을 등록하고 관리할 수 있어요.")
}
