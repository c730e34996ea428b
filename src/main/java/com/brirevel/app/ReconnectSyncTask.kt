/*
 * Runs after the network reconnects: refreshes the view model, restarts family realtime sync and
 * runs a smart sync if a family session exists, then reports how many offline changes were
 * flushed.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal class ReconnectSyncTask(
    private val vm: AppViewModel,
    private val context: Context,
    private val flushedCount: Int,
    private val snackbar: SnackbarHostState
) {
    suspend fun execute() {
        vm.refresh()
        if (FamilySession.getFamily(context) != null) {
            FamilyRealtimeSync.start(context, true)
            FamilyRealtimeSync.syncSmart(context, false)
        }
        // A count of zero or less leaves the current snackbar untouched.
        if (flushedCount > 0) {
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar("🌐 네트워크 재연결: 오프라인 변경사항(${flushedCount}건)을 자동 동기화했습니다.")
        }
    }
}
