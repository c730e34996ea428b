package com.brirevel.app

import kotlinx.coroutines.delay

private suspend fun debouncedDeleteSync(delayMs: Long, model: AppViewModel) {
    // Waits delayMs, then flushes queued mutations before scheduling sync.
    delay(delayMs)
    OfflineMutationQueue.flushPending(model.application)
    InventorySync.schedule(model.application)
}
