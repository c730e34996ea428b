package com.brirevel.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Sends the queued local inventory changes to the server (one-off `inventory-sync` and the
 * periodic `inventory-midnight-sync`, scheduled by InventorySync).
 */
class InventorySyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        if (AccountSession.profile(context) == null) return Result.success()
        OfflineMutationQueue.flushPending(context)
        // Changes still queued (offline, conflict, server error) are retried with the backoff set
        // when the work was scheduled.
        val pending = OfflineMutationQueue.getPendingCount(context, AccountSession.scope(context))
        return if (pending > 0) Result.retry() else Result.success()
    }
}
