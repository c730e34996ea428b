/*
 * Holds one composable lambda that draws the splash brand text as a centered column: a large,
 * heavy white title above a row that pairs a small filled dot with a lighter tagline. The lambda
 * is an extension on AnimatedVisibilityScope, so it can only be called inside an
 * AnimatedVisibility content block, even though its body uses nothing from that scope.
 */
package com.brirevel.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object BrandSplashContent {
  // Splash brand block: app name above a dot and tagline row.
  internal val brandBlock: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment =
            Alignment.CenterHorizontally) {
          // Negative letter spacing draws the 32sp title's glyphs tighter, and the same 6dp gap
          // separates both the column items and the row items.
          Text(text = "기한톡", color = Color.White, fontSize = 32.sp, fontWeight =
              FontWeight.Black, letterSpacing = (-1.0F).sp)
          Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment =
              Alignment.CenterVertically) {
            // A 6dp box with a CircleShape background renders as a filled circle, centered
            // vertically against the 13sp tagline.
            Box(modifier = Modifier.size(6.dp).background(color = Color(0xFF34D399), shape =
                CircleShape))
            Text(text = "우리 집 AI 스마트 기한 비서", color = Color(0xFFA7D8BE), fontSize =
                13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3F).sp)
          }
        }
      }
}
