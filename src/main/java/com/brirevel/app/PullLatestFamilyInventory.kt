/*
 * Fetches the server's family inventory, merges it with local items and queued offline edits, and
 * saves it. Pending edits are flushed outside InventorySync.mutex. The fetch, merge, save, prefs
 * and UI state updates run inside it, then listeners are notified on the main thread. Returns true
 * only if all of that succeeds.
 */
package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun pullLatestFamilyInventory(context: Context): Boolean {
    // Without a profile or family, returns false before any network work.
    if (AccountSession.profile(context) == null) return false
    if (FamilySession.getFamily(context) == null) return false
    val preScope = AccountSession.scope(context)
    if (OfflineMutationQueue.getPendingCount(context, preScope) > 0) {
        // Best effort: a failed flush does not stop the pull.
        runCatching { OfflineMutationQueue.flushPending(context) }
    }
    OfflineMutationQueue.refreshCount(context, preScope)
    return InventorySync.mutex.withLock {
        // Rechecked because the session may change during the flush or the mutex wait.
        if (AccountSession.profile(context) == null) return false
        if (FamilySession.getFamily(context) == null) return false
        val connection = AiConnection.read(context)
        if (!connection.ready) return false
        try {
            val snapshot = ServerApi(connection).request("/v1/family/inventory")
            val revision = snapshot.getLong("revision")
            // Keeps the current UI count when the snapshot lacks onlineCount.
            val onlineCount = snapshot.optInt("onlineCount", FamilyRealtimeSync._uiState.value.onlineCount)
            val onlineMembers = FamilyRealtimeSync.parseMembersList(snapshot.optJSONArray("onlineMembers"))
            val prefs = AccountSession.syncPrefs(context)
            val merged = Repository(context).use { repository ->
                val merged = SnapshotMerger.mergeWithOfflineQueue(context, AccountSession.scope(context), snapshot, repository.all(), graceWindowMs = 300_000L)
                repository.replaceAll(merged)
                merged
            }
            val syncedAt = FamilyRealtimeSync.nowTimeText()
            val summary = "${merged.size}개 제품 최신 동기화 완료 ($syncedAt)"
            prefs.edit()
                .putLong("syncRevision", revision)
                .putString("syncStatus", summary)
                .apply()
            FamilyRealtimeSync._uiState.update {
                // An empty member list keeps the previously shown members.
                it.copy(
                    onlineCount = onlineCount,
                    onlineMembers = if (onlineMembers.isNotEmpty()) onlineMembers else it.onlineMembers,
                    lastSyncTimeText = syncedAt,
                )
            }
            withContext(Dispatchers.Main) { notifyInventoryPulled() }
            true
        } catch (e: Exception) {
            false
        }
    }
}
