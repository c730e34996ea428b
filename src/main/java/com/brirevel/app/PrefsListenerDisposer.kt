/*
 * Compose effect cleanup that unregisters the change listener from these preferences, so it gets
 * no callbacks after leaving composition.
 */
package com.brirevel.app

import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposer(
    private val prefs: android.content.SharedPreferences,
    private val listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
