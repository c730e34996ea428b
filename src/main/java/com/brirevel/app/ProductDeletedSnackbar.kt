/*
 * Dismisses the current snackbar, then reports the permanent deletion and names the product only
 * when targetName is non-null.
 */
package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

// 제품 영구 삭제 성공 스낵바
suspend fun showProductDeletedSnackbar(
    snackbar: SnackbarHostState,
    targetName: String?,
) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(
        if (targetName != null) "🗑️ '$targetName' 제품을 영구 삭제했습니다."
        else "🗑️ 제품을 영구 삭제했습니다."
    )
}
