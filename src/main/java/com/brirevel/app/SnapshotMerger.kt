/*
 * Merges a server JSON snapshot of products with the local list while honouring pending offline
 * deletions and edits. parseSnapshot turns the JSON into Product values, borrowing photos and
 * absent optional fields from the local item with the same id. mergeWithOfflineQueue then drops
 * ids queued for deletion, keeps the local copy where an edit is queued, and appends local items
 * the server has not returned yet. The combined list goes through dedupeActive before it is
 * returned.
 */
package com.brirevel.app

import android.content.Context
import java.time.LocalDate
import org.json.JSONObject

object SnapshotMerger {
    fun mergeWithOfflineQueue(
        context: Context,
        scope: String,
        snapshotJson: JSONObject,
        localProducts: List<Product>,
        defaultOwnerId: String? = null,
        includeAllLocalNew: Boolean = false,
        preserveLocalFinished: Boolean = false,
        graceWindowMs: Long = 0L
    ): List<Product> {
        // Server items with a blank owner take defaultOwnerId, unless that default is null or
        // blank.
        val serverProducts = parseSnapshot(snapshotJson, localProducts).map { product ->
            if (defaultOwnerId.isNullOrBlank() || product.ownerUserId.isNotBlank()) product
            else product.copy(ownerUserId = defaultOwnerId)
        }
        val deletedIds = OfflineMutationQueue.getDeletedProductIds(context, scope)
        val updatedIds = OfflineMutationQueue.getUpdatedProductIds(context, scope)
        val localById = localProducts.associateBy { it.id }
        val now = System.currentTimeMillis()
        val serverIds = serverProducts.map { it.id }.toSet()

        val merged = serverProducts
            .filterNot { deletedIds.contains(it.id) }
            .map { server ->
                val local = localById[server.id]
                // The local copy wins when an edit is queued for it, or when preserveLocalFinished
                // is set and it is USED or DISCARDED; server photos and owner still replace the
                // local ones unless they are blank.
                if (local != null && (updatedIds.contains(server.id) || (preserveLocalFinished && (local.status == ItemStatus.USED || local.status == ItemStatus.DISCARDED)))) {
                    local.copy(
                        frontPhoto = server.frontPhoto.ifBlank { local.frontPhoto },
                        datePhoto = server.datePhoto.ifBlank { local.datePhoto },
                        ownerUserId = server.ownerUserId.ifBlank { local.ownerUserId }
                    )
                } else {
                    server
                }
            }

        // Preserve locally-created/edited items that have not reached the server yet.
        val localUnsyncedNew = localProducts
            .filterNot { deletedIds.contains(it.id) }
            .filterNot { serverIds.contains(it.id) }
            .filter {
                // A local item missing from the snapshot survives if includeAllLocalNew is set, an
                // edit is queued, or it is inside the grace window: with graceWindowMs 60000, an
                // item created 30000 ms ago is kept, and createdAt 0 never qualifies.
                includeAllLocalNew ||
                    updatedIds.contains(it.id) ||
                    (graceWindowMs > 0L && it.createdAt > 0L && now - it.createdAt < graceWindowMs)
            }

        return (merged + localUnsyncedNew)
            .dedupeActive()
    }
}

fun parseSnapshot(json: JSONObject, local: List<Product>): List<Product> {
    val arr = json.getJSONArray("products")
    // A snapshot with more than 2000 products fails with IllegalArgumentException.
    require(arr.length() <= 2000)
    val localById = local.associateBy { it.id }
    val products = (0 until arr.length()).map { index ->
        val item = arr.getJSONObject(index)
        val id = item.getString("id")
        val old = localById[id]
        Product(
            id = id,
            name = item.getString("name"),
            category = Category.valueOf(item.getString("category")),
            storage = Storage.valueOf(item.getString("storage")),
            expiry = LocalDate.parse(item.getString("expiry")),
            dateKind = DateKind.valueOf(item.getString("dateKind")),
            quantity = item.getInt("quantity"),
            note = item.getString("note"),
            frontPhoto = old?.frontPhoto.orEmpty(),
            datePhoto = old?.datePhoto.orEmpty(),
            status = ItemStatus.valueOf(item.getString("status")),
            isPrivate = false,
            createdAt = item.optLong("createdAt", old?.createdAt ?: 0L),
            subCategory = item.optString("subCategory", old?.subCategory ?: ""),
            ownerUserId = item.optString("ownerUserId", old?.ownerUserId ?: ""),
            isChild = item.optBoolean("isChild", old?.isChild ?: false)
        )
    }
    // Duplicate ids in the snapshot make the whole parse fail.
    require(products.map { it.id }.distinct().size == products.size)
    return products
}
