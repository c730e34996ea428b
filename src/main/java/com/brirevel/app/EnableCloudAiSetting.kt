package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sets "aiEnabled" to true in the private "settings" preferences on the IO dispatcher. */
suspend fun enableCloudAiSetting(context: Context) {
    withContext(Dispatchers.IO) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean("aiEnabled", true).apply()
    }
}
