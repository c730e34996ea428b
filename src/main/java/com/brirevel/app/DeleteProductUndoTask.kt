/*
 * Shows a short snackbar saying the product was recorded as an expired disposal or as consumed,
 * with the message chosen by wasExpired, and offers an undo action; execute suspends until the
 * snackbar closes.
 */
package com.brirevel.app

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableLongState

internal class DeleteProductUndoTask(
    private val snackbar: SnackbarHostState,
    private val wasExpired: Boolean,
    private val product: Product,
    private val haptics: HapticActions,
    private val vm: AppViewModel,
    private val lastDirectDeleteAtMs: MutableLongState
) {
    suspend fun execute() {
        val msg = if (wasExpired) "🗑️ 기한이 지난 '${product.name}' 폐기 기록으로 정리했어요." else "😋 '${product.name}' 소비 완료로 정리했어요!"
        // Dismisses any visible snackbar first so this one appears at once instead of waiting its
        // turn in the host's queue.
        snackbar.currentSnackbarData?.dismiss()
        val result = snackbar.showSnackbar(msg, "실행 취소", duration = SnackbarDuration.Short)
        if (result == SnackbarResult.ActionPerformed) {
            haptics.confirm()
            // Resets the shared last-direct-delete time to 0 before the restore.
            lastDirectDeleteAtMs.longValue = 0L
            vm.restoreFromTrash(product)
        }
    }
}
