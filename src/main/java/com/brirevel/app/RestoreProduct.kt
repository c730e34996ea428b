package com.brirevel.app

private fun restoreProduct(model: AppViewModel, product: Product) {
    val currentUserId = AccountSession.profile(model.application)?.id.orEmpty()
    // An existing owner is kept. A blank owner takes the signed-in user's id, or stays empty when
    // nobody is signed in.
    val restored = product.copy(
        deleted = false,
        ownerUserId = product.ownerUserId.ifBlank { currentUserId }
    )
    model.withRepo { it.save(restored) }
    OfflineMutationQueue.enqueue(
        app = model.application,
        scope = model.activeScope,
        mutation = OfflineMutation(type = MutationType.UPSERT, productId = restored.id, payloadJson = syncJson(restored).toString(), status = restored.status)
    )
}
