/*
 * Draws the camera deck's round shutter with a ring and a filled centre. The caller's onShutterTap
 * runs only when the controller reports no capture and busy is false. While capturing, the centre
 * shows a spinner. Otherwise it shows an icon and a label chosen from isLimitReached and
 * effectiveSlot.
 */
package com.brirevel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Shutter button of the one-handed camera control deck: a round button whose
 * centre shows either a progress spinner while capturing or a slot icon and
 * label otherwise.
 */
@Composable
fun OneHandedShutterButton(
    outerRingColor: Color,
    shutterFillColor: Color,
    controller: InAppCameraController,
    busy: Boolean,
    onShutterTap: () -> Unit,
    isLimitReached: Boolean,
    effectiveSlot: Int
) {
    // Modifier order sets the geometry: the 3dp ring sits on the 68dp edge, then 4.5dp of padding
    // shrinks everything after it to a 59dp circle. That leaves a 1.5dp gap before the clipped
    // fill, and press feedback stays inside that inner circle.
    Box(
        modifier = Modifier
            .size(68.dp)
            .border(3.dp, outerRingColor, CircleShape)
            .padding(4.5.dp)
            .clip(CircleShape)
            .background(shutterFillColor)
            .clickable(enabled = !controller.isCapturing && !busy) { onShutterTap() },
        contentAlignment = Alignment.Center
    ) {
        // The spinner replaces the icon and label for as long as isCapturing is true, matching the
        // disabled click above.
        if (controller.isCapturing) {
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = Color.White,
                strokeWidth = 2.5.dp
            )
        } else {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // isLimitReached is checked first, so it overrides the slot. Slot 0 gets the
                // camera icon, and any other value, such as 1, gets the event icon.
                val icon = when {
                    isLimitReached -> Icons.Outlined.Check
                    effectiveSlot == 0 -> Icons.Outlined.CameraAlt
                    else -> Icons.Outlined.Event
                }
                // The content description depends only on effectiveSlot, with one text for slot 0
                // and another for every other value.
                val desc = if (effectiveSlot == 0) "앞면 촬영" else "유통기한 촬영"
                Icon(
                    imageVector = icon,
                    contentDescription = desc,
                    modifier = Modifier.size(21.dp),
                    tint = Color.White
                )
                // The label follows the same priority as the icon, so the two always change
                // together.
                val label = when {
                    isLimitReached -> "완료"
                    effectiveSlot == 0 -> "앞면"
                    else -> "기한"
                }
                Text(
                    text = label,
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 11.sp
                )
            }
        }
    }
}
