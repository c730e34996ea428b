/*
 * Clears the flash flag after a 110 ms delay.
 */
package com.brirevel.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetFlashAfterDelay(showFlash: MutableState<Boolean>) {
    delay(110)
    showFlash.value = false
}
