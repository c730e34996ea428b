/*
 * Replaces any visible snackbar with a notice that the named item went straight into storage.
 */
package com.brirevel.app

import androidx.compose.material3.SnackbarHostState

private class PinnedSnackbarTask(
    private val snackbar: SnackbarHostState,
    private val name: String
) {
    suspend fun execute() {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar("🛒 '$name' 보관함에 바로 담았습니다!")
    }
}
