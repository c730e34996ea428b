package com.brirevel.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Compresses photos and builds every product concurrently (per-item parallelism). */
internal suspend fun CoroutineScope.buildProducts(
    validItems: List<BatchDraftItem>,
    model: AppViewModel,
    currentUserId: String,
    createdFiles: MutableList<String>,
): List<Product> = validItems.map { item ->
    async(Dispatchers.IO) { buildProduct(item, model, currentUserId, createdFiles) }
}.awaitAll()
