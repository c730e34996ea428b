/*
 * Keeps the local product repository and the server inventory in step. The pre-join push, the
 * reset and the restore all run on the IO dispatcher under one shared mutex, so their local
 * rewrites cannot interleave. schedule enqueues a one-shot network-constrained worker and then a
 * daily run aligned to the next local midnight. A missing profile, or sync being off outside a
 * family, cancels that daily run. Reset and restore call the server first and rewrite local data
 * only after it answers, then store the returned revision in sync preferences.
 */
package com.brirevel.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object InventorySync {
    const val WORK_NAME_ONETIME = "inventory-sync"
    const val WORK_NAME_PERIODIC = "inventory-midnight-sync"
    /**
     * Lock shared by the push, reset and restore; internal, so other code in the module can take
     * it too.
     */
    internal val mutex = Mutex()
    /**
     * Holds the same mutex as reset and restore, so a push cannot interleave with their local
     * wipes. It returns silently without a profile or a ready connection; a failed upload throws,
     * so the caller's join stops before the family snapshot replaces unsent local products.
     */
    suspend fun pushPersonalBeforeFamilyJoin(context: Context): Unit = withContext(Dispatchers.IO) { mutex.withLock {
        val profile=AccountSession.profile(context)?:return@withLock
        val connection=AiConnection.read(context)
        if(!connection.ready) return@withLock
        // Deduplicated, claimed rows are written back through replaceAll before any network call,
        // so the new owner ids persist even if the upload later throws.
        run {
            // Claim unowned products for the current user before uploading
            val products=Repository(context).use { repo->
                repo.all().dedupeActive().map { if(it.ownerUserId.isBlank()) it.copy(ownerUserId=profile.id) else it }.also(repo::replaceAll)
            }
            // An empty inventory skips both requests and leaves the stored revision unchanged.
            if(products.isEmpty()) return@run
            val api=ServerApi(connection)
            val snapshot=api.request("/v1/inventory","GET")
            // The server's current revision, or 0 when absent, is sent as the base of the PUT.
            val baseRevision=snapshot.optLong("revision",0)
            val body=JSONObject().put("revision",baseRevision).put("products",JSONArray().also{array->products.forEach{array.put(it.syncJson())}})
            val result=ServerApi(connection).request("/v1/inventory","PUT",body)
            // Keeps the returned revision, or the base plus one when absent (base 7 gives 8);
            // commit writes before the lock is released.
            AccountSession.syncPrefs(context).edit().putLong("syncRevision",result.optLong("revision",baseRevision+1)).commit()
        }
    }
    }
    fun schedule(context: Context) {
        val isInFamily = FamilySession.getFamily(context) != null
        val isSyncEnabled = AccountSession.syncPrefs(context).getBoolean("syncEnabled", false)
        val profile = AccountSession.profile(context)
        // Only a signed-in user with sync enabled or a family membership qualifies; otherwise this
        // returns without touching the periodic job.
        if (profile == null || (!isSyncEnabled && !isInFamily)) return
        val constraints = androidx.work.Constraints.Builder()
            .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<InventorySyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        runCatching {
            // APPEND_OR_REPLACE queues this run after any pending sync of the same name, or
            // replaces that chain if it failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME_ONETIME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }.onFailure {
            // An enqueue failure is not thrown; it becomes a status message in sync preferences.
            AccountSession.syncPrefs(context).edit()
                .putString("syncStatus", "전송을 예약하지 못했습니다. 앱을 다시 열면 재시도합니다.")
                .apply()
        }
        scheduleMidnightSync(context)
    }

    fun scheduleMidnightSync(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val isInFamily = FamilySession.getFamily(context) != null
        val isSyncEnabled = AccountSession.syncPrefs(context).getBoolean("syncEnabled", false)
        val profile = AccountSession.profile(context)
        // Same eligibility test as schedule, but failing it cancels the periodic job.
        if (profile == null || (!isSyncEnabled && !isInFamily)) {
            workManager.cancelUniqueWork(WORK_NAME_PERIODIC)
            return
        }
        val now = java.time.ZonedDateTime.now()
        var targetTime = now.withHour(0).withMinute(0).withSecond(0).withNano(0)
        if (!targetTime.isAfter(now)) {
            // Today's 00:00 is not after now, so the target moves to the next midnight; at 21:30
            // the delay is 2.5 hours, 9,000,000 ms.
            targetTime = targetTime.plusDays(1)
        }
        val initialDelay = java.time.Duration.between(now, targetTime).toMillis()
        val constraints = androidx.work.Constraints.Builder()
            .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
            .build()
        val request = androidx.work.PeriodicWorkRequestBuilder<InventorySyncWorker>(24, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        runCatching {
            // UPDATE changes an existing job of this name in place instead of recreating it;
            // enqueue errors are ignored.
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME_PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }

    fun cancelMidnightSync(context: Context) {
        runCatching { WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_PERIODIC) }
    }

    /**
     * Throws without a profile. Any server error stops it before local data is touched; otherwise
     * it empties the repository, trash, offline queue and the top-level files in the photos and
     * drafts folders.
     */
    suspend fun fullResetWithArchive(context: Context): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            val profile = AccountSession.profile(context) ?: throw IllegalStateException("로그인이 필요합니다.")
            val scope = AccountSession.scope(context)
            val api = ServerApi(AiConnection.read(context))
            val response = api.request("/v1/inventory/reset", "POST")
            val newRevision = response.optLong("revision", 0)
            // Wipe local inventory
            Repository(context, scope).use { repo ->
                repo.replaceAll(emptyList())
            }
            // Wipe trash
            TrashManager.emptyTrash(context, scope)
            // Wipe offline queue
            OfflineMutationQueue.clear(context, scope)
            
            // Clean photos
            File(context.filesDir, "photos").takeIf { it.exists() }?.listFiles()?.forEach { it.delete() }
            // Clean drafts
            File(context.filesDir, "drafts").takeIf { it.exists() }?.listFiles()?.forEach { it.delete() }
            
            // Stores the post-reset revision, 0 if the response lacks it, plus a status message.
            AccountSession.syncPrefs(context).edit()
                .putLong("syncRevision", newRevision)
                .putString("syncStatus", "보관함이 초기화되었습니다.")
                .commit()
            response
        }
    }

    /**
     * Read-only, so it skips the mutex; a response without an archives array yields an empty list.
     */
    suspend fun listArchives(context: Context): List<JSONObject> = withContext(Dispatchers.IO) {
        val api = ServerApi(AiConnection.read(context))
        val response = api.request("/v1/inventory/archives", "GET")
        val array = response.optJSONArray("archives") ?: JSONArray()
        buildList {
            for (i in 0 until array.length()) {
                add(array.getJSONObject(i))
            }
        }
    }

    /**
     * Restores the archive on the server, then fetches the family or personal inventory by current
     * membership and replaces the local repository with it.
     */
    suspend fun restoreArchive(context: Context, archiveId: String): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            val profile = AccountSession.profile(context) ?: throw IllegalStateException("로그인이 필요합니다.")
            val scope = AccountSession.scope(context)
            val api = ServerApi(AiConnection.read(context))
            val restoreResponse = api.request("/v1/inventory/restore/$archiveId", "POST")
            val restoredRevision = restoreResponse.optLong("revision", 0)
            
            // Fetch current server snapshot (family or personal)
            val inFamily = FamilySession.getFamily(context) != null
            val endpoint = if (inFamily) "/v1/family/inventory" else "/v1/inventory"
            val serverApi = ServerApi(AiConnection.read(context))
            val snapshot = serverApi.request(endpoint, "GET")
            
            // Replace local DB
            Repository(context, scope).use { repo ->
                val localCache = repo.all()
                // parseSnapshot also gets the current local rows; its result is deduplicated
                // before it replaces everything.
                val restored = parseSnapshot(snapshot, localCache).dedupeActive()
                repo.replaceAll(restored)
            }
            
            // The saved revision comes from the restore response, not from the snapshot fetched
            // afterwards.
            AccountSession.syncPrefs(context).edit()
                .putLong("syncRevision", restoredRevision)
                .putString("syncStatus", "보관함이 복원되었습니다.")
                .commit()
            restoreResponse
        }
    }
}
