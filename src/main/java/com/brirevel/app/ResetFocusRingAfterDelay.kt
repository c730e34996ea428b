/*
 * Nulls the focus ring offset after 900 ms; a cancelled delay skips the reset.
 */
package com.brirevel.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

internal suspend fun resetFocusRingAfterDelay(focusRingOffset: MutableState<Offset?>) {
    delay(900)
    focusRingOffset.value = null
}
