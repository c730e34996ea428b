/*
 * Undoes a delete that has not synced yet: when a queued delete for the product is canceled, the
 * product is saved again as active.
 */
package com.brirevel.app

internal fun cancelBeforeSync(model: AppViewModel, product: Product): Boolean {
    TrashManager.restore(model.getApplication(), model.activeScope, product.id)
    val canceled = OfflineMutationQueue.cancelIfPendingDelete(model.getApplication(), model.activeScope, product.id)
    if (canceled) {
        // A blank owner is filled with the signed-in profile's id, or stays empty when no profile
        // is found.
        val currentUserId = AccountSession.profile(model.getApplication())?.id.orEmpty()
        val restored = product.copy(
            status = ItemStatus.ACTIVE,
            ownerUserId = product.ownerUserId.ifBlank { currentUserId }
        )
        model.withRepo { it.save(restored) }
    }
    // Returns true only when a pending delete was canceled; otherwise nothing is saved.
    return canceled
}
