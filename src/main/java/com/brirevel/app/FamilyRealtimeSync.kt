package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Helpers of the one FamilyRealtimeSync object (FamilyRealtimeSync.2.kt).
private suspend fun FamilyRealtimeSync.showLiveBanner(durationMs: Long, message: String) {
        // The banner stays up for durationMs before the hide check runs.
        delay(durationMs)
        // Hide the banner only if no newer message has replaced it in the meantime
        _uiState.update { state ->
            if (state.liveStatusMessage == message) state.copy(liveStatusMessage = null, liveStatusHighlight = false) else state
        }
    }

private fun FamilyRealtimeSync.notifyFamilyMetaChangedOnStart() {
        notifyFamilyMetaChanged()
    }

private suspend fun FamilyRealtimeSync.triggerManualSync(appCtx: Context) {
        // Restart the live connection only when it is down; the forced sync below runs in both
        // cases.
        if (!uiState.value.sseConnected) {
            start(appCtx, forceReconnect = true)
        }
        syncSmart(appCtx, manual = true)
    }
