package com.brirevel.app

/**
 * 휴지통 항목을 완전히 삭제하고, 로컬 저장소에서 지운 뒤 삭제를 예약 큐에 넣는다.
 */
internal class PermanentDeleteTask(
    private val viewModel: AppViewModel,
    private val productId: String
) {

    suspend fun run() {
        TrashManager.permanentlyDelete(viewModel.getApplication(), viewModel.activeScope, productId)
        // 이력에도 남아 있다면 아예 지운다.
        val victim = viewModel.products.firstOrNull { it.id == productId }
        // The id may exist only in the trash. Then only the trash removal happens.
        if (victim != null) {
            viewModel.withRepo { repository ->
                repository.delete(victim, retainPhotos = false)
            }
            // This is queued outside withRepo, after the repository delete has returned.
            OfflineMutationQueue.enqueue(
                viewModel.getApplication(),
                viewModel.activeScope,
                OfflineMutation(
                    type = MutationType.DELETE,
                    productId = victim.id
                )
            )
        }
    }
}
