/*
 * Four colors for a category selector accent: background, border, ink and badge.
 */
package com.brirevel.app

import androidx.compose.ui.graphics.Color

data class CategorySelectorAccent(
    val softBg: Color,
    val border: Color,
    val ink: Color,
    val badgeBg: Color,
)
