/*
 * Dismisses the current snackbar, then announces by name that the given product was restored to
 * the fridge.
 */
package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

// 제품 복원 성공 스낵바
suspend fun showProductRestoredSnackbar(
    snackbar: SnackbarHostState,
    product: Product,
) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("🔄 '${product.name}' 제품을 냉장고로 복원했습니다.")
}
