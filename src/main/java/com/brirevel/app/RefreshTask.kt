/*
 * Loads every product for one scope and collapses duplicates with dedupeActive. It saves the
 * survivors, deletes the dropped copies locally with photos kept and queues their cloud deletion.
 * It then returns the cleaned list.
 */
package com.brirevel.app

import android.app.Application

/**
 * 로컬 데이터베이스에서 상품 목록을 읽고 중복을 정리한다.
 */
internal class RefreshTask(
    private val viewModel: AppViewModel,
    private val application: Application,
    private val scope: String
) {

    suspend fun run(): List<Product> {
        var prunedDuplicates = false
        val result = Repository(application, scope).use { repository ->
            val all = repository.all()
            val cleaned = all.dedupeActive()
            // A shorter cleaned list is the only sign of duplicates; for example, 5 rows deduped
            // to 4 leave one extra to remove.
            if (cleaned.size < all.size) {
                prunedDuplicates = true
                val keep = cleaned.map { it.id }.toSet()
                val extras = all.filterNot { it.id in keep }
                // 합쳐진 결과를 살아남은 쪽에 저장한다.
                cleaned.forEach { repository.save(it) }
                // 지워진 사본을 클라우드에서도 지우도록 예약 큐에 넣는다.
                extras.forEach {
                    repository.delete(it, retainPhotos = true)
                    OfflineMutationQueue.enqueue(
                        application, scope,
                        OfflineMutation(type = MutationType.DELETE, productId = it.id)
                    )
                }
            }
            cleaned
        }
        // 저장소를 닫은 뒤에 동기화를 예약한다.
        if (prunedDuplicates) {
            // Sync is requested only after use has closed the repository, and only when something
            // was pruned.
            viewModel.scheduleSyncWithQueue()
        }
        return result
    }
}
