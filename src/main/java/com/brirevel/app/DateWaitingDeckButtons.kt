/*
 * Draws three small controls for the camera screen while a batch item waits for its date photo: a
 * thumbnail tile that retakes the front photo, a card that skips the date, and a label that offers
 * to add a date photo to the item just captured. The two buttons share one enable rule: each goes
 * inert while the controller reports capturing or the caller passes busy, so a tap cannot start a
 * second action mid-capture. Nothing here holds state; each control only calls the callback it is
 * given.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FrontRetakeButton(
    controller: InAppCameraController,
    busy: Boolean,
    onRetakeCurrentFront: () -> Unit,
    step2WaitingItem: BatchDraftItem,
) {
    // Clip is applied before background and clickable, so the black fill and the click ripple stay
    // inside the 11dp rounded corners, and the border is drawn with the same shape.
    Box(
        modifier = Modifier
            .size(50.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(Color.Black)
            .border(1.dp, Color.White.copy(alpha = 0.30f), RoundedCornerShape(11.dp))
            .clickable(enabled = !controller.isCapturing && !busy) { onRetakeCurrentFront() },
        contentAlignment = Alignment.TopStart,
    ) {
        PhotoPreview(step2WaitingItem.frontPhoto, Modifier.fillMaxSize(), "앞면 재촬영", 200, ContentScale.Crop)
        // Declared after PhotoPreview so this translucent strip is drawn over the bottom of the
        // cropped thumbnail, keeping the white label readable whatever the photo shows.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.68f))
                .padding(vertical = 1.5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("↺ 앞면", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun SkipDateButton(
    controller: InAppCameraController,
    busy: Boolean,
    onSkipDate: () -> Unit,
    isLeftShutter: Boolean,
) {
    Surface(
        modifier = Modifier.clickable(enabled = !controller.isCapturing && !busy) { onSkipDate() },
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFF23302A),
        border = BorderStroke(1.dp, Color(0xFF4A6458)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isLeftShutter) Alignment.End else Alignment.Start,
        ) {
            Text("기한 생략 ⏭", color = Color(0xFFD8F3DC), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("앞면에 기한 있음", color = Color.White.copy(alpha = 0.68f), fontSize = 9.5.sp)
        }
    }
}

@Composable
internal fun QuickAddCapturedLabel(capturedCount: Int) {
    // capturedCount goes into the text as given, so 3 shows as #3, and zero or negative values are
    // shown unchanged.
    Text(
        text = "↩ 방금 #$capturedCount 기한 사진 추가하기",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFFBAE6FD),
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
