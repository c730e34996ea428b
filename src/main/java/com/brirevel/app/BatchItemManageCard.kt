/*
 * Shows one batch item for management: a status line built from its photo fields and skip flag,
 * side-by-side front and date photo panels, and the buttons that act on the item. The card keeps
 * no state beyond two remembered click lambdas. Every action leaves through a callback, and
 * inspection goes out as onInspectPhoto(item, index) with 0 for the front photo and 1 for the date
 * photo. Each panel tests only whether its own photo string is blank, so the two halves can show
 * different states, for example a front photo present while the date side still waits.
 */
package com.brirevel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The card that manages one batch item: status line, front and date photo
// previews and the item's action buttons.
@Composable
internal fun BatchItemManageCard(
    slotNumber: Int,
    item: BatchDraftItem,
    onInspectPhoto: (BatchDraftItem, Int) -> Unit,
    onRetakeFront: () -> Unit,
    onShootOrRetakeDate: () -> Unit,
    onMarkDateSkipped: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    // Branch order matters: a present date photo wins over dateSkipped, and a skipped item only
    // reads as done when the date photo is blank. Anything else, including a missing front photo,
    // falls to the waiting text.
    val status = when {
        // Both strings must be non-blank here. For example, a front photo with a blank date photo
        // skips this branch and lands on the skip text or the waiting text, depending on
        // dateSkipped.
        item.frontPhoto.isNotBlank() && item.datePhoto.isNotBlank() -> "2장 촬영 완료"
        // This branch never looks at frontPhoto, so an item with dateSkipped set and no photos at
        // all still shows the skip text.
        item.dateSkipped -> "1장 완료 (기한 생략)"
        else -> "유통기한 촬영 대기"
    }

    // The white card with its 8 dp shadow is the only container. The padding, spacing and both
    // photo panels are laid out inside it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        // The 12 dp spacing separates the header, the photo row, the optional skip button, the
        // divider and the footer. When the skip button is absent, its gap disappears with it.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the close icon to the right edge while the badge and the status
            // text stay together on the left.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The lime surface supplies the badge background and the 8 dp corners.
                    // BatchItemSlotBadge adds only the padded text.
                    Surface(shape = RoundedCornerShape(8.dp), color = lime) {
                        BatchItemSlotBadge(slotNumber)
                    }
                    // This is the one place the state of both photos is summed up. The panels
                    // below each reflect only their own photo.
                    Text(
                        status,
                        color = muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Fixed at 30 dp. Like every button in this card, it has no enabled flag, so it
                // stays clickable whatever the item's state.
                IconButton(onClick = onDismiss, Modifier.size(30.dp)) { CloseButtonContent() }
            }

            // Top alignment keeps the two columns' tops level. The two weight(1f) children split
            // the width left after the 10 dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weight with the date column gives each column half the row, so both 144 dp
                // previews get the same width.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With a blank front photo there is nothing to inspect. The flag then turns
                    // the box's clicks off, so index 0 is never sent for an empty photo.
                    val frontEnabled = item.frontPhoto.isNotBlank()
                    // Keyed on the captured values so the click lambda is rebuilt only when one of
                    // them changes, not on every recomposition. Photo 0 is the front photo.
                    val openFront = remember(onInspectPhoto, item) {
                        { onInspectPhoto(item, 0) }
                    }
                    // clip comes before background and clickable, so the fill and the press ripple
                    // follow the rounded corners. The box only reacts to taps when a front photo
                    // exists.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(144.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(canvas)
                            .border(1.dp, Color(0xFFDCE4DE), RoundedCornerShape(14.dp))
                            .clickable(enabled = frontEnabled, onClick = openFront),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Crop fills the fixed 144dp box at any aspect ratio, so both columns stay
                        // the same height.
                        if (item.frontPhoto.isNotBlank()) {
                            // Apart from the photo and its label, this takes the same arguments as
                            // the date preview, so both halves render alike.
                            PhotoPreview(
                                item.frontPhoto,
                                Modifier.fillMaxSize(),
                                "앞면 사진",
                                500,
                                ContentScale.Crop
                            )
                            // Only the bottom-start corner is rounded, so the badge sits flush in
                            // the top-right corner of the clipped box.
                            Surface(
                                modifier = Modifier.align(Alignment.TopEnd),
                                shape = RoundedCornerShape(bottomStart = 8.dp),
                                color = Color.Black.copy(alpha = 0.55f)
                            ) {
                                FrontTopBadge()
                            }
                        } else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // This placeholder appears only when frontPhoto is blank. The box is
                            // then not clickable, because frontEnabled is false.
                            Text("앞면 없음", color = muted, fontSize = 12.sp)
                        }
                        // Declared after the preview, so Box stacking draws this label on top of
                        // the photo. Unlike the date side, it is shown even when there is no front
                        // photo.
                        Surface(
                            modifier = Modifier.align(Alignment.BottomStart),
                            shape = RoundedCornerShape(topEnd = 8.dp),
                            color = Color.Black.copy(alpha = 0.68f)
                        ) { FrontBottomLabel() }
                    }
                    // The retake button shows whether or not a front photo exists. onRetakeFront
                    // is the only way this card starts a front capture.
                    OutlinedButton(
                        onClick = onRetakeFront,
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = green),
                        border = BorderStroke(1.dp, green.copy(alpha = 0.5f)),
                        contentPadding = PaddingValues(8.dp, 6.dp)
                    ) { RetakeFrontButtonContent() }
                }
                // This column mirrors the front one, but its border, its contents and the button
                // below all change with dateEnabled.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This one flag drives the border colour, the clickability, the choice between
                    // preview and placeholder, and which of the two buttons appears below the box.
                    val dateEnabled = item.datePhoto.isNotBlank()
                    // Photo 1 is the date photo.
                    val openDate = remember(onInspectPhoto, item) {
                        { onInspectPhoto(item, 1) }
                    }
                    // While the date photo is missing, the border turns a faint coral, even when
                    // the item is marked as skipped.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(144.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(canvas)
                            .border(
                                1.dp,
                                if (dateEnabled) Color(0xFFDCE4DE) else coral.copy(alpha = 0.4f),
                                RoundedCornerShape(14.dp)
                            )
                            .clickable(enabled = dateEnabled, onClick = openDate),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Both corner labels sit inside this branch, so a missing date photo shows
                        // only the centred placeholder, with no labels.
                        if (dateEnabled) {
                            // Unlike the front side, this tests dateEnabled rather than the string
                            // again. The check is the same isNotBlank test.
                            PhotoPreview(
                                item.datePhoto,
                                Modifier.fillMaxSize(),
                                "유통기한 사진",
                                500,
                                ContentScale.Crop
                            )
                            Surface(
                                modifier = Modifier.align(Alignment.TopEnd),
                                shape = RoundedCornerShape(bottomStart = 8.dp),
                                color = Color.Black.copy(alpha = 0.55f)
                            ) { DateTopBadge() }
                            Surface(
                                modifier = Modifier.align(Alignment.BottomStart),
                                shape = RoundedCornerShape(topEnd = 8.dp),
                                color = Color.Black.copy(alpha = 0.68f)
                            ) { DateBottomLabel() }
                        } else Column(
                            modifier = Modifier.fillMaxSize().padding(10.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // contentDescription is null because the text below already says the
                            // same thing.
                            Icon(
                                Icons.Outlined.Event,
                                null,
                                Modifier.size(24.dp),
                                tint = if (item.dateSkipped) Color(0xFF478296) else coral
                            )
                            Spacer(Modifier.height(6.dp))
                            // The headline depends only on dateSkipped. With no date photo, a
                            // skipped item reads as skipped and any other item as waiting.
                            Text(
                                if (item.dateSkipped) "기한 사진 생략됨" else "기한 사진 대기 중",
                                color = ink,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            // The hint says where the expiry will come from: the front cover when
                            // skipped, otherwise a shot taken with the button below.
                            Text(
                                if (item.dateSkipped) "앞면 표지에서 기한 인식" else "아래 버튼으로 촬영 가능",
                                color = muted,
                                fontSize = 10.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // The same callback backs both buttons. An outlined button offers a retake
                    // once a photo exists, and a filled coral button pushes the first shot while
                    // it is missing.
                    if (dateEnabled) OutlinedButton(
                        onClick = onShootOrRetakeDate,
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = coral),
                        border = BorderStroke(1.dp, coral.copy(alpha = 0.55f)),
                        contentPadding = PaddingValues(8.dp, 6.dp)
                    ) { ShootOutlinedButtonContent() } else Button(
                        onClick = onShootOrRetakeDate,
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = coral),
                        contentPadding = PaddingValues(8.dp, 6.dp)
                    ) { ShootButtonContent() }
                }
            }
            // Shown only while isStep2Waiting() holds. Otherwise the card offers no skip action.
            if (item.isStep2Waiting()) OutlinedButton(
                onClick = onMarkDateSkipped,
                modifier = Modifier.fillMaxWidth().height(36.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
                border = BorderStroke(1.dp, Color(0xFFCBD5E1)),
                contentPadding = PaddingValues(10.dp, 4.dp)
            ) { MarkSkippedContent() }
            // The divider sets the delete and close actions apart from the capture controls above
            // it.
            HorizontalDivider(color = Color(0xFFEDF1EE))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Delete sits on the left in coral, apart from the lime confirm button. It calls
                // onDelete directly, with no confirmation step inside this card.
                TextButton(
                    onClick = onDelete,
                    colors = ButtonDefaults.textButtonColors(contentColor = coral)
                ) {
                    DeleteTextContent()
                }
                // Confirm calls onDismiss just like the close icon. Changes reach the item only
                // through the other callbacks, so closing here commits nothing by itself.
                Button(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = lime, contentColor = green),
                    contentPadding = PaddingValues(18.dp, 8.dp)
                ) {
                    ConfirmButtonContent()
                }
            }
        }
    }
}
