package com.brirevel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

// 현재 View에 묶인 HapticActions를 기억해 반환한다.
@Composable
fun rememberHaptics(): HapticActions {
    val view = LocalView.current
    // Keyed on the view, so a new HapticActions is built only when the view changes.
    return remember(view) { HapticActions(view) }
}
