/*
 * Ties a View to the AppHaptics tick, confirm and delete feedback calls.
 */
package com.brirevel.app

import android.view.View

class HapticActions(private val view: View) {
    fun tick() = AppHaptics.tick(view)

    fun confirm() = AppHaptics.confirm(view)

    fun delete() = AppHaptics.delete(view)
}
