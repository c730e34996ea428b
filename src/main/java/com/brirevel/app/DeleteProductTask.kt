/*
 * Soft-deletes one product in the active scope: a trash copy is made first, the local row is then
 * removed with photos kept, and a DELETE mutation is queued for later sync.
 */
package com.brirevel.app

/**
 * 상품을 휴지통으로 이동하고 로컬 저장소에서 삭제한 뒤, 삭제를 예약 큐에 넣는다.
 */
internal class DeleteProductTask(
    private val viewModel: AppViewModel,
    private val product: Product,
    private val reason: String
) {

    suspend fun run() {
        TrashManager.moveToTrash(viewModel.getApplication(), viewModel.activeScope, product, reason)
        viewModel.withRepo { repository ->
            repository.delete(product, retainPhotos = true)
        }
        OfflineMutationQueue.enqueue(
            viewModel.getApplication(),
            viewModel.activeScope,
            OfflineMutation(type = MutationType.DELETE, productId = product.id)
        )
    }
}
