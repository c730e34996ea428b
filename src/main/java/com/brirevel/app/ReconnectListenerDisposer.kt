/*
 * Compose effect cleanup that unregisters this reconnect callback from NetworkMonitor when the
 * effect leaves composition.
 */
package com.brirevel.app

import androidx.compose.runtime.DisposableEffectResult

class ReconnectListenerDisposer(
    private val reconnectListener: (Int) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        NetworkMonitor.unregisterReconnectListener(reconnectListener)
    }
}
