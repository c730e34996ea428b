/*
 * Tells each registered listener and the notification manager about a reset, with no detail text.
 */
package com.brirevel.app

import android.content.Context

internal fun notifyInventoryReset(context: Context, userName: String) {
    FamilyRealtimeSync.listeners.forEach { it.onFamilyActivity(userName, "RESET", "") }
    FamilyNotificationManager.notifyActivity(context, userName, "RESET", "")
}
