/*
 * Builds the one-row top bar for batch capture, with a left group (close button, title, count
 * badge) and a right group (shutter-hand toggle, manual-input button). Each click is passed
 * straight to a caller callback, and every clickable control is disabled while busy is true, so
 * the caller can block all of them during work. The bar keeps no state of its own. Sizes, spacing,
 * padding and the title text all shrink when rememberIsCompactCover reports a compact cover
 * display.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar of the batch capture screen: the close control, the title, the
// captured-count badge, the shutter-hand toggle and the manual-direct button.
@Composable
internal fun BatchCaptureTopBar(
    capturedCount: Int,
    busy: Boolean,
    shutterHand: CameraShutterHand,
    onToggleShutterHand: () -> Unit,
    onClose: () -> Unit,
    onManualDirect: () -> Unit
) {
    // Read once and reused for every size choice below, so all elements switch between compact and
    // normal together.
    val isCompactCover = rememberIsCompactCover()
    // SpaceBetween pins the left group to the start and the action group to the end, leaving any
    // spare width between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f, fill = false) lets this group take only the width it needs, but caps it at
        // what the action group leaves. When space is short, this group shrinks instead of pushing
        // the buttons off screen.
        Row(
            modifier = Modifier.weight(1f, fill = false),
            horizontalArrangement = Arrangement.spacedBy(if (isCompactCover) 2.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The close button is disabled while busy, so the screen cannot be dismissed
            // mid-operation.
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(if (isCompactCover) 32.dp else 36.dp),
                enabled = !busy
            ) {
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = "카메라 닫기",
                    tint = ink
                )
            }
            // One line with an ellipsis keeps the title from wrapping when the weighted group is
            // squeezed.
            Text(
                text = if (isCompactCover) "촬영 등록" else "제품 촬영 등록",
                color = ink,
                fontSize = if (isCompactCover) 15.5.sp else 17.5.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // This 2dp sits on top of the spacedBy gap, so the title and the badge end up slightly
            // further apart than the other items.
            Spacer(Modifier.width(2.dp))
            // The badge turns coral once ten or more items have been captured.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = if (capturedCount >= MAX_BATCH_ITEMS) coral.copy(alpha = 0.14f) else lime
            ) {
                // The background above uses >=, so counts past MAX_BATCH_ITEMS keep the coral tint
                // too. Any lower count, including zero, uses lime.
                CaptureCountLabel(capturedCount, isCompactCover)
            }
        }
        // A fixed gap keeps the two groups apart even when SpaceBetween has no spare width to hand
        // out.
        Spacer(Modifier.width(if (isCompactCover) 4.dp else 6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (isCompactCover) 4.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The toggle only shows the current shutterHand. The new value must come back from the
            // caller through onToggleShutterHand.
            Surface(
                onClick = onToggleShutterHand,
                modifier = Modifier.height(32.dp),
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFF3F8F4),
                border = BorderStroke(1.dp, green.copy(alpha = 0.30f))
            ) {
                ShutterHandRow(isCompactCover, shutterHand)
            }
            // Its 32dp height matches the toggle, so both actions line up on one row.
            OutlinedButton(
                onClick = onManualDirect,
                modifier = Modifier
                    .height(32.dp),
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = green
                ),
                border = BorderStroke(1.dp, green.copy(alpha = 0.45f)),
                contentPadding = PaddingValues(
                    horizontal = if (isCompactCover) 7.dp else 9.dp,
                    vertical = 5.dp
                )
            ) {
                ManualInputButtonContent(isCompactCover)
            }
        }
    }
}
