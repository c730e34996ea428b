/*
 * Turns on the aiEnabled flag in private "settings" preferences, written asynchronously through
 * apply().
 */
package com.brirevel.app

import android.content.Context

private fun enableAiSetting(context: Context) {
    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("aiEnabled", true)
        .apply()
}
