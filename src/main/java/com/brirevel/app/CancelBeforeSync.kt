package com.brirevel.app

private fun cancelBeforeSync(model: AppViewModel, product: Product): Boolean {
    // The trash entry is restored even when no pending delete is found.
    TrashManager.restore(model.application, model.activeScope, product.id)
    val canceled = OfflineMutationQueue.cancelIfPendingDelete(model.application, model.activeScope, product.id)
    // Local state is rewritten only when a queued delete was cancelled. Otherwise nothing is
    // saved.
    if (canceled) {
        val currentUserId = AccountSession.profile(model.application)?.id.orEmpty()
        val restored = product.copy(
            status = ItemStatus.ACTIVE,
            deleted = false,
            ownerUserId = product.ownerUserId.ifBlank { currentUserId }
        )
        model.withRepo { it.save(restored) }
    }
    return canceled
}
