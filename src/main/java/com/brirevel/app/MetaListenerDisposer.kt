/*
 * Compose effect cleanup that undoes its effect's setup: it detaches the lifecycle observer,
 * removes the metadata listener from FamilyRealtimeSync, then stops realtime sync entirely.
 */
package com.brirevel.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MetaListenerDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val metaListener: MetaFamilyListener
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        FamilyRealtimeSync.removeListener(metaListener)
        FamilyRealtimeSync.stop()
    }
}
