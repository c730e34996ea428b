/*
 * Waits the given delay, then flushes queued mutations and schedules inventory sync.
 */
package com.brirevel.app

import kotlinx.coroutines.delay

internal suspend fun debouncedDeleteSync(delayMs: Long, model: AppViewModel) {
    delay(delayMs)
    OfflineMutationQueue.flushPending(model.getApplication())
    InventorySync.schedule(model.getApplication())
}
