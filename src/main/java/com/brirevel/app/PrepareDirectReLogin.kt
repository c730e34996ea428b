/*
 * Before a direct re-login: turns on the aiEnabled flag in private "settings" preferences, written asynchronously through
 * apply().
 */
package com.brirevel.app

import android.content.Context

internal fun prepareDirectReLogin(context: Context) {
    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("aiEnabled", true)
        .apply()
}
