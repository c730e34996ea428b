/*
 * Renders one grid cell in one of three states, chosen from the arguments: a filled slot when item
 * is non-null, a prompt cell when the slot is empty and isNextTurn is set, and a plain numbered
 * placeholder otherwise. A non-null item takes precedence over isNextTurn, so the prompt appears
 * only on empty slots. In the filled state, isEditingTarget overrides every colour and label
 * choice, followed by the both-photos case and then the skipped-date case. Only the filled state
 * attaches onClick. The caller's modifier is applied in every branch, so the parent controls
 * sizing.
 */
package com.brirevel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one slot of the batch capture grid: a filled slot shows its photos and status,
// an empty slot shows either the "next turn" hint or just its number.
@Composable
internal fun BatchSlotTile(
    slotNumber: Int,
    item: BatchDraftItem?,
    isEditingTarget: Boolean,
    isNextTurn: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Each branch passes this same shape to both clip and border, so the outline follows the
    // rounded clipped edge.
    val shape = RoundedCornerShape(12.dp)
    if (item != null) {
        // Both photo strings must be non-blank. isSkipped counts dateSkipped only while the date
        // photo is blank, so the flag is ignored once a date photo exists.
        val hasBoth = item.frontPhoto.isNotBlank() && item.datePhoto.isNotBlank()
        val isSkipped = item.datePhoto.isBlank() && item.dateSkipped
        // The order of cases matters. For example, an editing target that already has both photos
        // gets the editing colour, not the completed one. Coral covers an item that has no date
        // photo and no skip.
        val borderColor = when {
            isEditingTarget -> Color(0xFFF59E0B)
            hasBoth -> Color(0xFF2B7A60)
            isSkipped -> Color(0xFF478296)
            else -> Coral
        }
        // An editing target always gets the 2dp border, even when its capture is complete. Only a
        // complete slot that is not being edited drops to 1.5dp.
        val borderWidth = if (!isEditingTarget && item.isCaptureComplete()) 1.5.dp else 2.dp
        // Clipping comes before background and border, so both are drawn inside the rounded
        // outline. The whole tile is the click target.
        Box(
            modifier = modifier
                .clip(shape)
                .background(Color(0xFF1F2723))
                .border(borderWidth, borderColor, shape)
                .clickable(onClick = onClick)
        ) {
            // Prefer the front photo; fall back to the date photo when it is missing.
            PhotoPreview(
                item.frontPhoto.ifBlank { item.datePhoto },
                Modifier.fillMaxSize(),
                "제품 #$slotNumber",
                220,
                ContentScale.Crop,
            )
            // This 22dp dark gradient along the bottom edge sits beneath the status label, so the
            // light label text stays readable over the photo.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(22.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f))
                        )
                    )
            )
            // This is the slot-number badge. Its colour depends on isCaptureComplete() rather than
            // on hasBoth or isSkipped, so it can differ from the border colour chosen above.
            Surface(
                modifier = Modifier.align(Alignment.TopStart),
                shape = RoundedCornerShape(bottomEnd = 7.dp),
                color = when {
                    isEditingTarget -> Color(0xFFF59E0B)
                    !item.isCaptureComplete() -> Coral
                    else -> Color(0xCC141B17)
                },
            ) {
                Text(
                    text = "$slotNumber",
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                    color = if (isEditingTarget) Color.Black else Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            // The corner thumbnail appears only when both photos exist. Otherwise the main preview
            // already shows the only photo, either the front photo or the date photo through the
            // fallback.
            if (hasBoth) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .size(18.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color.Black)
                        .border(1.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(5.dp))
                ) {
                    PhotoPreview(
                        item.datePhoto,
                        Modifier.fillMaxSize(),
                        "유통기한 썸네일",
                        100,
                        ContentScale.Crop,
                    )
                }
            }
            // These cases use the same precedence as the border colour, so the label and the
            // border always agree. The last case covers every other item, such as a front photo
            // with the date still pending.
            val (label, labelColor) = when {
                isEditingTarget -> "재촬영중" to Color(0xFFFDE68A)
                hasBoth -> "✓ 2장완료" to Color(0xFFA7F3D0)
                isSkipped -> "1장·생략" to Color(0xFFBAE6FD)
                else -> "기한촬영중" to Color(0xFFFFD5CC)
            }
            // maxLines = 1 keeps the label inside the 22dp gradient strip.
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 2.dp),
                color = labelColor,
                fontSize = 8.8.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
        }
    } else if (isNextTurn) {
        // The next-turn cell has no clickable modifier, so tapping it does nothing.
        Column(
            modifier = modifier
                .clip(shape)
                .background(Lime)
                .border(1.5.dp, Green.copy(alpha = 0.65f), shape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Outlined.CameraAlt,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = Green,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "#$slotNumber 차례",
                color = Green,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    } else {
        // An idle empty slot shows only its faded number and is not clickable.
        Box(
            modifier = modifier
                .clip(shape)
                .background(Color.White.copy(alpha = 0.62f))
                .border(1.dp, Color(0xFFE1E7E3), shape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = slotNumber.toString(),
                color = Muted.copy(alpha = 0.45f),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
