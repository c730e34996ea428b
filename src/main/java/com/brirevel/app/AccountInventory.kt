/*
 * Pulls the inventory snapshot from the server, using the family or the personal endpoint, while
 * holding the shared sync mutex. It merges that snapshot with the offline queue and replaces all
 * local repository rows. It then stores the server revision and a status message in the sync
 * prefs.
 */
package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AccountInventory {
    suspend fun restore(context: Context) = withContext(Dispatchers.IO) {
        // Holding InventorySync.mutex stops this read-merge-replace sequence from interleaving
        // with other code that takes the same lock.
        InventorySync.mutex.withLock {
        val profile = AccountSession.profile(context) ?: error("로그인이 필요합니다.")
        val scope = AccountSession.scope(context)
        val family = FamilySession.getFamily(context)
        val path = if (family != null) "/v1/family/inventory" else "/v1/inventory"
        val payload = ServerApi(AiConnection.read(context)).request(path)
            Repository(context, scope).use { repo ->
                val old = repo.all()
                // A family session passes null as the last argument instead of the profile id.
                val merged = SnapshotMerger.mergeWithOfflineQueue(
                    context, scope, payload, old,
                    if (family != null) null else profile.id
                )
                repo.replaceAll(merged)
            }
            AccountSession.syncPrefs(context, scope).edit()
                .putLong("syncRevision", payload.getLong("revision"))
                .putString("syncStatus", "서버 보관함을 불러왔습니다.")
                .commit()
    }
    }
}
