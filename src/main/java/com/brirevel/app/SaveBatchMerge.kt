package com.brirevel.app

import android.app.Application

/**
 * Dedupe against stored items: if the same item already exists active on this scope, the
 * incoming item takes over that record's id (and its note and photos where the incoming item
 * has none) instead of creating a duplicate row.
 */
internal suspend fun mergeAndSaveProducts(
    productsToSave: List<Product>,
    app: Application,
    currentScope: String,
): List<Product> {
    // Collapse duplicates within the same save batch before talking to the DB.
    val batchUnique = productsToSave.dedupeActive()
    // Only ACTIVE stored records are matched; if two share a key, associateBy keeps the last one.
    val saved = Repository(app, currentScope).use { repo ->
        val existing = repo.all()
            .filter { it.status == ItemStatus.ACTIVE }
            .associateBy { it.activeDedupeKey() }
        val merged = batchUnique.map { incoming ->
            val key = incoming.activeDedupeKey()
            val exists = existing[key]
            // Blank incoming fields fall back to the stored values. For example, a blank note
            // keeps the stored note, while a new front photo replaces the stored one.
            if (exists != null) {
                // An active record with the same key is already stored.
                incoming.copy(
                    id = exists.id,
                    note = if (incoming.note.isNotBlank()) incoming.note else exists.note,
                    frontPhoto = if (incoming.frontPhoto.isNotBlank()) incoming.frontPhoto else exists.frontPhoto,
                    datePhoto = if (incoming.datePhoto.isNotBlank()) incoming.datePhoto else exists.datePhoto,
                )
            } else {
                incoming
            }
        }
        repo.saveAll(merged)
        // Return the merged list, not the raw batch, so the upserts below carry the stored ids.
        merged
    }
    // Queue an upsert for each saved row (merged products keep the stored record's id).
    saved.forEach { p ->
        OfflineMutationQueue.enqueue(
            app,
            currentScope,
            OfflineMutation(
                type = MutationType.UPSERT,
                productId = p.id,
                productJson = p.syncJson().toString(),
                status = p.status,
            ),
        )
    }
    return saved
}
