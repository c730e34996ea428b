/*
 * Replaces any visible snackbar with a notice that the prompt's product was restored to storage.
 */
package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

private class UndoRepurchaseTask(
    private val snackbar: SnackbarHostState,
    private val prompt: RepurchasePrompt
) {
    suspend fun execute() {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar("↩️ '${prompt.product.name}' 다시 보관함으로 복원했어요.")
    }
}
