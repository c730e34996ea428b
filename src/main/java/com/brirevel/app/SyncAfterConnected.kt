package com.brirevel.app

import android.content.Context

internal suspend fun syncAfterConnected(rev: Long, localRev: Long, pendingOffline: Int, context: Context) {
    // Local data is behind or has unsent changes: run a full sync; otherwise only pending media.
    if (rev != localRev || pendingOffline > 0) {
        FamilyRealtimeSync.syncSmart(context, false)
    } else {
        // Failures here are swallowed, unlike the full-sync branch above.
        runCatching { FamilyMediaSync.syncAllPendingMedia(context) }
    }
}
