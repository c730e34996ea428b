/*
 * Announces a joining member by flagging a family metadata change, telling each realtime listener
 * with JOIN and empty detail, then posting a system notification.
 */
package com.brirevel.app

import android.content.Context

suspend fun notifyMemberJoined(context: Context, userName: String) {
    FamilyRealtimeSync.notifyFamilyMetaChanged()
    for (listener in FamilyRealtimeSync.listeners) {
        listener.onFamilyActivity(userName, "JOIN", "")
    }
    FamilyNotificationManager.notifyActivity(context, userName, "JOIN", "")
}
