package com.brirevel.app

import android.content.Context

/**
 * userName must be non-null: each !! throws a NullPointerException if it is null.
 */
suspend fun notifyMemberJoined(context: Context, userName: String?) {
    FamilyRealtimeSync.notifyFamilyMetaChanged()
    for (listener in FamilyRealtimeSync.listeners) {
        listener.onFamilyActivity(userName!!, "JOIN", "")
    }
    FamilyNotificationManager.notifyActivity(context, userName!!, "JOIN", "")
}
