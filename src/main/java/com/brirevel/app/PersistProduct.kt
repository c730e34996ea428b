/*
 * Saves a product in the given scope and folds in other active items that share its dedupe key.
 * Each removed duplicate gets a queued delete, and the saved result gets a queued upsert. A new
 * item takes over the id of the first match, while an edited item removes every match.
 */
package com.brirevel.app

internal fun persistProduct(model: AppViewModel, currentScope: String, saved: Product, isNew: Boolean): Product {
    var persisted = saved
    Repository(model.getApplication(), currentScope).use { repo ->
        val replacementTargets = if (saved.status == ItemStatus.ACTIVE) {
            repo.all().filter { active ->
                active.status == ItemStatus.ACTIVE &&
                    active.id != saved.id &&
                    active.activeDedupeKey() == saved.activeDedupeKey()
            }
        } else {
            emptyList()
        }
        val target = replacementTargets.firstOrNull()
        // Example: a new item matching A and B keeps A's id and deletes only B, while an edited
        // item matching A and B deletes both.
        if (isNew && target != null) {
            replacementTargets.drop(1).forEach { duplicate ->
                repo.delete(duplicate, retainPhotos = true)
                OfflineMutationQueue.enqueue(
                    context = model.getApplication(),
                    scope = currentScope,
                    mutation = OfflineMutation(type = MutationType.DELETE, productId = duplicate.id)
                )
            }
            // Merge the new item into the first matching one, keeping its details where the new item has none
            persisted = saved.copy(
                id = target.id,
                frontPhoto = saved.frontPhoto.ifBlank { target.frontPhoto },
                datePhoto = saved.datePhoto.ifBlank { target.datePhoto },
                note = saved.note.ifBlank { target.note },
                subCategory = saved.subCategory.ifBlank { target.subCategory },
                isChild = saved.isChild || target.isChild,
                ownerUserId = target.ownerUserId.ifBlank { saved.ownerUserId },
                createdAt = if (target.createdAt > 0L) target.createdAt else saved.createdAt
            )
        } else {
            replacementTargets.forEach { duplicate ->
                repo.delete(duplicate, retainPhotos = true)
                OfflineMutationQueue.enqueue(
                    context = model.getApplication(),
                    scope = currentScope,
                    mutation = OfflineMutation(type = MutationType.DELETE, productId = duplicate.id)
                )
            }
        }
        // The save and the upsert use the merged id, so callers must use the returned product
        // rather than the one they passed in.
        repo.save(persisted)
        OfflineMutationQueue.enqueue(
            context = model.getApplication(),
            scope = currentScope,
            mutation = OfflineMutation(type = MutationType.UPSERT, productId = persisted.id, productJson = persisted.syncJson().toString(), status = persisted.status)
        )
    }
    return persisted
}
