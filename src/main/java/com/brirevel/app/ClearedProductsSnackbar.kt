/*
 * Dismisses any snackbar already showing, then shows the trash-emptied message and suspends until
 * it is dismissed.
 */
package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

// 휴지통 비움 스낵바
suspend fun showClearedProductsSnackbar(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("🗑️ 정리한 제품 휴지통을 모두 비웠습니다.")
}
