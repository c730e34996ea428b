/*
 * Restores one archive by id, reloads the archive list and then calls onRestoreComplete. Failures
 * set errorMessage, and isBusy is cleared either way.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun restoreArchive(
    context: Context,
    toRestoreId: String?,
    onRestoreComplete: () -> Unit,
    archives: MutableState<List<JSONObject>>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>
) {
    try {
        // A null id throws here, and the catch turns that into an error message rather than a
        // crash.
        InventorySync.restoreArchive(context, toRestoreId!!)
        archives.value = InventorySync.listArchives(context)
        onRestoreComplete()
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "복구 중 오류가 발생했습니다."
    } finally {
        isBusy.value = false
    }
}
