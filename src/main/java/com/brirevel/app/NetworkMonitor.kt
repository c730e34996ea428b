/*
 * Tracks whether the default network offers internet and exposes that as a StateFlow, and runs a
 * resync sequence when the device comes back from offline. start registers a single
 * default-network callback. When onAvailable follows an offline period, an IO coroutine flushes
 * queued offline mutations, pulls and restarts family realtime sync, and then hands each reconnect
 * listener, on the main thread, the Int returned by flushPending.
 */
package com.brirevel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NetworkMonitor {
    /**
     * Starts as true, so collectors read online until start() measures the real state.
     */
    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()
    /**
     * The copy-on-write set lets listeners be added or removed while the reconnect loop iterates,
     * and adding the same lambda instance twice keeps only one entry.
     */
    private val reconnectListeners = CopyOnWriteArraySet<(Int) -> Unit>()

    private var registered = false

    fun registerReconnectListener(listener: (Int) -> Unit) {
        reconnectListeners.add(listener)
    }

    fun unregisterReconnectListener(listener: (Int) -> Unit) {
        reconnectListeners.remove(listener)
    }

    fun start(context: Context) {
        // Repeat calls return early once registered. If the connectivity service is unavailable,
        // registered stays false, so a later call can retry.
        if (registered) return
        val appContext = context.applicationContext
        val connectivityManager =
            appContext.getSystemService(ConnectivityManager::class.java) ?: return

        val active = connectivityManager.activeNetwork
        // No active network, or no capabilities for it, yields false (offline).
        val initial = connectivityManager.getNetworkCapabilities(active)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        _isOnline.value = initial

        connectivityManager.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // wasOffline is read before the write, so only an offline-to-online transition
                    // triggers resync; an onAvailable while already online just keeps the value
                    // true.
                    val wasOffline = !_isOnline.value
                    _isOnline.value = true
                    if (wasOffline) {
                        CoroutineScope(Dispatchers.IO).launch {
                            // 보류 작업 우선 동기화 후 최신 스냅샷으로 화면 reconcile
                            val updated = OfflineMutationQueue.flushPending(appContext)
                            FamilyRealtimeSync.pullLatest(appContext)
                            FamilyRealtimeSync.start(appContext)
                            // Listeners run on the main thread, and only after the flush, pull and
                            // restart steps have returned.
                            withContext(Dispatchers.Main) {
                                reconnectListeners.forEach { it(updated) }
                            }
                        }
                    }
                }

                override fun onLost(network: Network) {
                    // Any loss of the default network marks the device offline, so the next
                    // onAvailable counts as a reconnect.
                    _isOnline.value = false
                }
            }
        )
        registered = true
    }
}
