/*
 * Composable pieces for the batch capture top bar: a captured-count badge, a shutter-hand
 * indicator and the content of a manual-input button. Each takes isCompactCover and uses smaller
 * padding and font sizes when it is true. None holds state, so callers pass current values on
 * every recomposition.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CaptureCountLabel(
    capturedCount: Int,
    isCompactCover: Boolean
) {
    // The batch limit; here it is used only for this label.
    val requiredCaptureCount = MAX_BATCH_ITEMS
    // The text turns Coral once capturedCount reaches or passes the limit and is Green below it;
    // if the limit were 10, a count of 9 shows "9 / 10" in Green and 10 shows "10 / 10" in Coral.
    Text(
        text = "$capturedCount / $requiredCaptureCount",
        modifier = Modifier.padding(horizontal = if (isCompactCover) 6.dp else 8.dp, vertical = 3.dp),
        color = if (capturedCount >= requiredCaptureCount) Coral else Green,
        fontSize = if (isCompactCover) 10.5.sp else 11.5.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

@Composable
internal fun ShutterHandRow(
    isCompactCover: Boolean,
    shutterHand: CameraShutterHand
) {
    Row(
        modifier = Modifier.padding(horizontal = if (isCompactCover) 6.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Outlined.SwapHoriz,
            contentDescription = "셔터 좌우 전환",
            modifier = Modifier.size(14.dp),
            tint = Green
        )
        // Only isLeft() is checked, so any hand that is not left shows the right-hand label.
        Text(
            text = if (shutterHand.isLeft()) "왼손" else "오른손",
            color = Green,
            fontSize = if (isCompactCover) 10.5.sp else 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The RowScope receiver means this must be called inside a Row, such as a button's content slot,
 * where its children are placed directly.
 */
@Composable
internal fun RowScope.ManualInputButtonContent(isCompactCover: Boolean) {
    // In compact mode the icon and its spacer are left out, so only the text shows.
    if (!isCompactCover) {
        Icon(
            Icons.Outlined.EditNote,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(Modifier.width(3.dp))
    }
    Text("직접 입력", fontSize = if (isCompactCover) 11.sp else 11.5.sp, fontWeight = FontWeight.Bold)
}
