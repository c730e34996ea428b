/*
 * Deletes the account on the server, then stops family sync and wipes the local inventory,
 * preferences and session. All of this runs under the inventory sync mutex, so no sync can run
 * partway through.
 */
package com.brirevel.app

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

internal suspend fun deleteAccountLocked(
    config: AiConnection,
    body: JSONObject,
    client: GoogleAccountClient,
) {
    InventorySync.mutex.withLock {
        val api = ServerApi(config)
        // If this request throws, no local data is cleared.
        api.request("/v1/account", "DELETE", body)
        FamilyRealtimeSync.stop()
        FamilySession.clear(client.context)
        Repository(client.context).use { repository ->
            repository.replaceAll(emptyList())
        }
        AccountSession.syncPrefs(client.context).edit().clear().commit()
        AccountSession.clear(client.context)
        InventorySync.cancelMidnightSync(client.context)
    }
}
