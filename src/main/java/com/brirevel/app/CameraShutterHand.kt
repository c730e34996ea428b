/*
 * Keeps the chosen camera shutter hand in private shared preferences and mirrors it in a
 * process-wide state flow. get reads preferences only while the flow is still null, then caches
 * the result. set writes preferences asynchronously and updates the flow, so composables using
 * rememberState recompose.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow

enum class CameraShutterHand(val prefValue: String) {
    LEFT("LEFT"),
    RIGHT("RIGHT");

    fun isLeft() = this == LEFT
    fun toggled(): CameraShutterHand = if (this == LEFT) RIGHT else LEFT

    companion object {
        private const val PREFS_NAME = "settings"
        private const val KEY = "camera_shutter_hand"

        private val flow = MutableStateFlow<CameraShutterHand?>(null)

        fun get(context: Context): CameraShutterHand {
            // Once get or set has filled the flow, later calls skip the preferences read.
            flow.value?.let { return it }
            val stored = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY, LEFT.prefValue)
            // A missing key or any stored string other than RIGHT's value falls back to LEFT.
            val result = if (stored == RIGHT.prefValue) RIGHT else LEFT
            flow.value = result
            return result
        }

        fun set(context: Context, hand: CameraShutterHand) {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY, hand.prefValue).apply()
            flow.value = hand
        }

        @Composable
        fun rememberState(): androidx.compose.runtime.State<CameraShutterHand> {
            val context = LocalContext.current
            val init = remember(context) { get(context) }
            val current by flow.collectAsState()
            // Prefers the live flow value and falls back to the value loaded at first composition
            // while the flow is null.
            return remember(current, init) { derivedStateOf { current ?: init } }
        }
    }
}
