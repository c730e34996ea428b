/*
 * Runs a smart family sync when a family session exists; otherwise it only flushes pending offline
 * mutations.
 */
package com.brirevel.app

import android.content.Context

private class FamilyObserverSyncTask(private val context: Context) {
    suspend fun execute() {
        if (FamilySession.getFamily(context) != null) {
            FamilyRealtimeSync.syncSmart(context, false)
        } else {
            OfflineMutationQueue.flushPending(context)
        }
    }
}
