/*
 * Saves the product in the active scope and queues an upsert carrying its JSON, keeping the status
 * it was given.
 */
package com.brirevel.app

internal fun restoreProduct(model: AppViewModel, product: Product) {
    val currentUserId = AccountSession.profile(model.getApplication())?.id.orEmpty()
    // A blank owner is filled with the signed-in profile's id, or stays empty when there is no
    // profile.
    val restored = product.copy(
        ownerUserId = product.ownerUserId.ifBlank { currentUserId }
    )
    model.withRepo { it.save(restored) }
    OfflineMutationQueue.enqueue(
        context = model.getApplication(),
        scope = model.activeScope,
        mutation = OfflineMutation(type = MutationType.UPSERT, productId = restored.id, productJson = restored.syncJson().toString(), status = restored.status)
    )
}
