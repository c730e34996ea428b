/*
 * Performs a full reset that archives current inventory data, reloads the archive list and
 * notifies the caller. Any exception's message, or a fallback text, goes into errorMessage.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun resetWithArchive(
    context: Context,
    onResetComplete: () -> Unit,
    archives: MutableState<List<JSONObject>>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>
) {
    try {
        InventorySync.fullResetWithArchive(context)
        archives.value = InventorySync.listArchives(context)
        onResetComplete()
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "초기화 중 오류가 발생했습니다."
    } finally {
        // This sits in finally so the busy flag clears after failures too.
        isBusy.value = false
    }
}
