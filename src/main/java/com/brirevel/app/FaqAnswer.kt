/*
 * Renders the answer half of an FAQ entry: a light divider framed by 12 dp gaps, then a row
 * pairing an "A." marker with the item's answer text. Because invoke extends
 * AnimatedVisibilityScope, callers need that scope in hand, such as inside an AnimatedVisibility
 * content lambda.
 */
package com.brirevel.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds one FaqItem; only its answer field is read when rendering.
 */
private class FaqAnswer(
  private val faq: FaqItem,
) {
  @Composable
  fun AnimatedVisibilityScope.invoke() {
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Equal 12 dp gaps on both sides centre the divider within 24 dp of space before the answer
      // row.
      Spacer(Modifier.height(12.dp))
      HorizontalDivider(color = Color(0xFFF3F4F6))
      Spacer(Modifier.height(12.dp))
      // Top alignment keeps the marker level with the answer's first line when the answer wraps;
      // spacedBy puts 8 dp between them.
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        Text("A.", color = green, fontSize = 14.sp, fontWeight = FontWeight.Black)
        // Drawn at 85% of ink's opacity and one size below the marker (13 sp against 14 sp), so
        // the answer reads lighter than its label.
        Text(
          faq.answer,
          color = ink.copy(alpha = 0.85f),
          fontSize = 13.sp,
          lineHeight = 19.sp,
        )
      }
    }
  }
}
