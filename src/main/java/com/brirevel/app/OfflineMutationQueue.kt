/*
 * Keeps a per-scope queue of pending product mutations as one JSON array under the "queue" key in
 * SharedPreferences, and pushes it to the server inventory. The synchronized methods read the
 * whole array, change it, write it back through saveAll, and publish the new size on
 * pendingCountFlow. flushPending holds InventorySync.mutex while it fetches a server snapshot,
 * merges it with the local repository and queue through SnapshotMerger, and PUTs the result back
 * with the snapshot's revision. After a successful upload it removes only the flushed mutation
 * ids, rebuilds the local repository, starts photo uploads for family inventories and sends an
 * inventory-updated notification.
 */
package com.brirevel.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object OfflineMutationQueue {
    /**
     * Each scope gets its own preferences file, so scope "abc" is stored in
     * "offline_mutations_abc".
     */
    private const val PREF_PREFIX = "offline_mutations_"

    private fun prefs(context: Context, scope: String): SharedPreferences {
        return context.getSharedPreferences("$PREF_PREFIX$scope", Context.MODE_PRIVATE)
    }

    /**
     * One flow serves every scope, so it holds the size of whichever scope was last written,
     * refreshed or cleared.
     */
    private val _pendingCountFlow = MutableStateFlow(0)
    val pendingCountFlow: StateFlow<Int> = _pendingCountFlow.asStateFlow()

    @Synchronized
    fun refreshCount(context: Context, scope: String = AccountSession.scope(context)): Int {
        val count = getAll(context, scope).size
        _pendingCountFlow.value = count
        return count
    }

    @Synchronized
    fun enqueue(context: Context, scope: String, mutation: OfflineMutation) {
        val queue = getAll(context, scope).toMutableList()
        // Only the latest mutation per product is kept
        queue.removeAll { it.productId == mutation.productId }
        // The new mutation goes at the end, so a re-queued product moves behind the others.
        queue.add(mutation)
        saveAll(context, scope, queue)
        _pendingCountFlow.value = queue.size
    }

    @Synchronized
    fun getAll(context: Context, scope: String): List<OfflineMutation> {
        // A missing key reads as an empty array, so a scope that was never used has no pending
        // mutations.
        val raw = prefs(context, scope).getString("queue", "[]") ?: "[]"
        return try {
            val array = JSONArray(raw)
            val mutations = mutableListOf<OfflineMutation>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                mutations.add(
                    OfflineMutation(
                        id = obj.getString("id"),
                        type = MutationType.valueOf(obj.getString("type")),
                        productId = obj.getString("productId"),
                        productJson = if (obj.has("productJson") && !obj.isNull("productJson")) obj.getString("productJson") else null,
                        status = if (obj.has("status") && !obj.isNull("status")) ItemStatus.valueOf(obj.getString("status")) else null,
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
            mutations
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun getDeletedProductIds(context: Context, scope: String): Set<String> {
        return getAll(context, scope)
            .filter { it.type == MutationType.DELETE }
            .map { it.productId }
            .toSet()
    }

    @Synchronized
    fun getUpdatedProductIds(context: Context, scope: String): Set<String> {
        return getAll(context, scope)
            .filter { it.type != MutationType.DELETE }
            .map { it.productId }
            .toSet()
    }

    @Synchronized
    fun getPendingCount(context: Context, scope: String): Int {
        return getAll(context, scope).size
    }

    @Synchronized
    fun remove(context: Context, scope: String, mutationIds: Collection<String>) {
        // An empty list skips both the write and the flow update.
        if (mutationIds.isEmpty()) return
        // This matches on mutation id, not product id, so a newer mutation for the same product
        // survives removal of the older one.
        val remaining = getAll(context, scope).filterNot { it.id in mutationIds }
        saveAll(context, scope, remaining)
        _pendingCountFlow.value = remaining.size
    }

    @Synchronized
    fun cancelIfPendingDelete(context: Context, scope: String, productId: String): Boolean {
        val queue = getAll(context, scope)
        val hadDelete = queue.any { it.productId == productId && it.type == MutationType.DELETE }
        if (!hadDelete) return false
        val remaining = queue.filterNot { it.productId == productId && it.type == MutationType.DELETE }
        saveAll(context, scope, remaining)
        _pendingCountFlow.value = remaining.size
        return true
    }

    @Synchronized
    fun clear(context: Context, scope: String) {
        // This clears the whole preferences file for the scope, not just the "queue" key.
        prefs(context, scope).edit().clear().apply()
        _pendingCountFlow.value = 0
    }

    /**
     * Callers are the synchronized methods. Null optional fields are left out of the JSON, which
     * matches the has and isNull checks in getAll.
     */
    private fun saveAll(context: Context, scope: String, mutations: List<OfflineMutation>) {
        val array = JSONArray()
        mutations.forEach { m ->
            array.put(JSONObject().apply {
                put("id", m.id)
                put("type", m.type.name)
                put("productId", m.productId)
                m.productJson?.let { put("productJson", it) }
                m.status?.let { put("status", it.name) }
                put("timestamp", m.timestamp)
            })
        }
        prefs(context, scope).edit().putString("queue", array.toString()).apply()
    }

    /**
     * Returns how many queued mutations were flushed, or 0 when there was nothing to send or any
     * step failed.
     */
    suspend fun flushPending(context: Context): Int = withContext(Dispatchers.IO) {
        if (AccountSession.profile(context) == null) return@withContext 0
        val initialScope = AccountSession.scope(context)
        // This quick check runs before taking the mutex, so an empty queue never waits on another
        // sync.
        if (getAll(context, initialScope).isEmpty()) return@withContext 0
        InventorySync.mutex.withLock {
            // The session is checked again under the lock, because it may have changed while this
            // call was waiting.
            if (AccountSession.profile(context) == null) return@withLock 0
            val scope = AccountSession.scope(context)
            val connection = AiConnection.read(context)
            if (!connection.ready) return@withLock 0
            val localQueue = getAll(context, scope)
            if (localQueue.isEmpty()) return@withLock 0
            val family = FamilySession.getFamily(context)
            val path = if (family != null) "/v1/family/inventory" else "/v1/inventory"
            val prefs = AccountSession.syncPrefs(context)
            var attempt = 1
            // At most two PUT attempts are made: attempt 1 gets a 409 and moves to attempt 2, and
            // a second 409 returns 0.
            while (attempt < 3) {
                try {
                    val snapshot = ServerApi(connection).request(path, "GET")
                    // The snapshot's revision is sent back with the PUT, so the server can reject
                    // the upload if its inventory changed since the GET.
                    val remoteRevision = snapshot.getLong("revision")
                    val repository = Repository(context)
                    val localProducts = repository.use { it.all() }
                    val mergedProducts = SnapshotMerger.mergeWithOfflineQueue(
                        context, scope, snapshot, localProducts,
                        includeAllLocalNew = true
                    )
                    val body = JSONObject().apply {
                        put("revision", remoteRevision)
                        val array = JSONArray()
                        mergedProducts.forEach { array.put(it.syncJson()) }
                        put("products", array)
                    }
                    try {
                        val saved = ServerApi(connection).request(path, "PUT", body)
                        val newRevision = saved.getLong("revision")
                        prefs.edit()
                            .putLong("syncRevision", newRevision)
                            .putString("syncStatus", "${mergedProducts.size}개 제품 동기화 완료 (${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))})")
                            .apply()
                        // Only the ids captured before the network calls are removed, so mutations
                        // enqueued during the sync stay queued.
                        remove(context, scope, localQueue.map { it.id })
                        // These sets are read after the removal, so they hold only mutations
                        // queued while the sync ran.
                        val deletedIds = getDeletedProductIds(context, scope)
                        val updatedIds = getUpdatedProductIds(context, scope)
                        // Keep local items that were queued again while the sync was running
                        repository.use { repo ->
                            val local = repo.all()
                            // Example: product X is in the merge but was deleted during the sync,
                            // so it is dropped. Product Y was upserted locally during the sync and
                            // is not in the merge, so it is added from the repository. A product
                            // that is in the merge keeps its merged version.
                            val merged = mergedProducts.filter { it.id !in deletedIds }.toMutableList()
                            val mergedIds = merged.map { it.id }.toSet()
                            local.forEach { item ->
                                if (item.id !in deletedIds && item.id in updatedIds && item.id !in mergedIds) {
                                    merged.add(item)
                                }
                            }
                            repo.replaceAll(merged)
                        }
                        if (family != null) {
                            // Only UPSERTs from the flushed batch that have a non-blank front or
                            // date photo are uploaded.
                            val uploadIds = localQueue
                                .filter { it.type == MutationType.UPSERT }
                                .map { it.productId }
                                .toSet()
                            val toUpload = mergedProducts.filter {
                                it.id in uploadIds && (it.frontPhoto.isNotBlank() || it.datePhoto.isNotBlank())
                            }
                            if (toUpload.isNotEmpty()) {
                                val appContext = context.applicationContext
                                // The uploads run in a detached coroutine that is not awaited.
                                // runCatching isolates each product's failure, so the flush result
                                // does not depend on the uploads.
                                CoroutineScope(Dispatchers.IO).launch {
                                    toUpload.forEach { product ->
                                        runCatching {
                                            FamilyMediaSync.uploadProductPhotos(appContext, product)
                                        }
                                    }
                                }
                            }
                        }
                        // The notification is posted on the main dispatcher.
                        withContext(Dispatchers.Main) {
                            FamilyRealtimeSync.notifyInventoryUpdated()
                        }
                        return@withLock localQueue.size
                    } catch (error: ServerException) {
                        // A revision conflict on upload is retried once with a fresh snapshot
                        if (error.status == 409 && attempt < 2) {
                            attempt++
                            continue
                        }
                        // Any other server error, or a second conflict, returns 0 and leaves the
                        // queue untouched.
                        return@withLock 0
                    }
                } catch (_: Exception) {
                    // Other failures, such as network errors or a snapshot without a revision,
                    // also return 0.
                    return@withLock 0
                }
            }
            0
        }
    }
}
