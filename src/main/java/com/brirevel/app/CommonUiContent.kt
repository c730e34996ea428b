/*
 * Holds two stateless, parameterless composable lambdas: a white icon-and-label badge and a small
 * close icon tinted with muted. Neither sets a background, shape or click handler, so those must
 * come from wherever they are placed. The close icon has a null contentDescription, so
 * accessibility services treat it as decorative.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each piece is a val holding a lambda, not a function, so it exists as one instance that can be
 * passed straight in as a content slot.
 */
internal object CommonUiContent {
  // Small "for kids" badge content: icon plus single-line label.
  internal val childBadge: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 5.5.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(2.5.dp), verticalAlignment =
            Alignment.CenterVertically) {
          // The icon reuses the label text as its contentDescription, so accessibility services
          // can announce it in addition to the visible Text.
          Icon(imageVector = Icons.Outlined.ChildCare, contentDescription = "아이용", modifier =
              Modifier.size(10.5.dp), tint = Color.White)
          // softWrap=false with maxLines=1 keeps the 8.5sp label on one line, and the 9sp
          // lineHeight keeps the row close to the 10.5dp icon height.
          Text(text = "아이용", color = Color.White, fontSize = 8.5.sp, fontWeight =
              FontWeight.ExtraBold, lineHeight = 9.sp, softWrap = false, maxLines = 1)
        }
      }

  // Muted close icon.
  internal val mutedCloseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = null, modifier =
            Modifier.size(15.dp), tint = muted)
      }
}
