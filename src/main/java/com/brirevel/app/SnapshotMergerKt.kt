@file:JvmName("SnapshotMergerKt")

package com.brirevel.app

import java.time.LocalDate
import org.json.JSONObject

fun parseSnapshot(json: JSONObject, local: List<Product>): List<Product> {
    val arr = json.getJSONArray("products")
    // More than 2000 entries throws IllegalArgumentException before anything is parsed.
    require(arr.length() <= 2000)
    val localById = local.associateBy { it.id }
    val products = (0 until arr.length()).map { index ->
        val item = arr.getJSONObject(index)
        // A missing key or an unknown enum name throws, so one bad entry rejects the whole
        // snapshot.
        val id = item.getString("id")
        // The snapshot carries no photos, so they come from the local product with the same id, or
        // stay empty.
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
    // Duplicate ids throw, so the merge never sees two server rows for one id.
    require(products.map { it.id }.distinct().size == products.size)
    return products
}
