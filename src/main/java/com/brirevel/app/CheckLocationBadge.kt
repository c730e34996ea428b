/*
 * Holds a composable lambda that draws a pin emoji with a short Korean label in bold white 8.5sp
 * text, with tight padding, for a caller to place.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * No background is set here, so the white text is readable only on a dark surface the caller
 * provides.
 */
internal val checkLocationBadge: @Composable () -> Unit = {
    Text(
        text = "📍 확인",
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp),
        color = Color.White,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.Bold
    )
}
