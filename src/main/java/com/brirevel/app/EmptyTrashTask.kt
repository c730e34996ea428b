package com.brirevel.app

/**
 * 휴지통을 비우고 이력에 남아 있던 과거 항목을 완전히 정리한다.
 */
internal class EmptyTrashTask(private val viewModel: AppViewModel) {

    suspend fun run() {
        TrashManager.emptyTrash(viewModel.getApplication(), viewModel.activeScope)
        // 휴지통을 비울 때 활성 상태가 아닌 과거 항목도 정리한다.
        val leftovers = viewModel.products.filter { it.status != ItemStatus.ACTIVE }
        // Leftovers come from the in-memory product list, so rows not loaded there are untouched.
        // With none, the repository is not opened.
        if (leftovers.isNotEmpty()) {
            viewModel.withRepo { repository ->
                for (p in leftovers) {
                    // Each removed row gets exactly one queued delete.
                    repository.delete(p, retainPhotos = false)
                    OfflineMutationQueue.enqueue(
                        viewModel.getApplication(),
                        viewModel.activeScope,
                        OfflineMutation(
                            type = MutationType.DELETE,
                            productId = p.id
                        )
                    )
                }
            }
        }
    }
}
