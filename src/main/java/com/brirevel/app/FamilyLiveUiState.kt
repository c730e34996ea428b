/*
 * Snapshot of live family status for the UI; defaults mean disconnected, idle, nobody online and
 * no status message.
 */
package com.brirevel.app

data class FamilyLiveUiState(
    val sseConnected: Boolean = false,
    val isSyncing: Boolean = false,
    val onlineCount: Int = 0,
    val onlineMembers: List<String> = emptyList(),
    val pendingMediaCount: Int = 0,
    val lastSyncTimeText: String = "",
    val liveStatusMessage: String? = null,
    val liveStatusHighlight: Boolean = false
)
