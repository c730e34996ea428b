/*
 * Reports a restore to each registered listener and to the notification manager, using the same
 * action code and item-count detail.
 */
package com.brirevel.app

import android.content.Context

internal fun notifyInventoryRestored(context: Context, userName: String, count: Int) {
    FamilyRealtimeSync.listeners.forEach { it.onFamilyActivity(userName, "RESTORE", "${count}개 제품") }
    FamilyNotificationManager.notifyActivity(context, userName, "RESTORE", "${count}개 제품")
}
