/*
 * Gives the control deck and the item manage card their shared look: each button label and status
 * line here sets its own colour, size and weight, so callers pass only text, flags and callbacks.
 * The two status lines differ in emphasis but both take an alignEnd flag, so the deck can flip
 * them to the side of the shutter hand. The four photo-corner labels go through one private text
 * composable. The manage dialog content wraps the manage card and turns its photo-tap callback
 * into a viewer request for the tapped photo.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small pieces of the batch capture dialog: the control deck's buttons and status lines
// (OneHandedCameraControlDeck.kt) and the labels of the item manage card (BatchItemManageCard.kt).

/** A captured photo, held as its file path like every photo of a batch draft. */
typealias CapturedPhoto = String

/**
 * A translucent white fill stays the same when disabled; only the border alpha (0.55 to 0.25) and
 * the text alpha (full to 0.45) drop, so a disabled button still shows its outline.
 */
@Composable
internal fun OneHandedGhostButton(text: String, textColor: Color, enabled: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, textColor.copy(alpha = if (enabled) 0.55f else 0.25f)),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (enabled) textColor else textColor.copy(alpha = 0.45f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The accent status line is the bolder, coloured one and uses 12sp; alignEnd picks end alignment,
 * otherwise start.
 */
@Composable
internal fun OneHandedAccentStatus(text: String, alignEnd: Boolean) {
    Text(
        text,
        color = Color(0xFFFDE68A),
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
        maxLines = 1,
    )
}

/**
 * The secondary line is dimmer at 0.7 alpha and one size smaller; maxLines = 1 keeps both status
 * lines to a single row.
 */
@Composable
internal fun OneHandedSecondaryStatus(text: String, alignEnd: Boolean) {
    Text(
        text,
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 11.sp,
        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
        maxLines = 1,
    )
}

/** The manage dialog's page: the item card, with the viewer opened on the tapped photo. */
@Composable
internal fun BatchItemManageDialogContent(
    item: BatchDraftItem,
    onMarkDateSkipped: () -> Unit,
    onDismiss: () -> Unit,
    slotNumber: Int,
    onInspectPhoto: (String, String) -> Unit,
    onRetakeFront: () -> Unit,
    onShootOrRetakeDate: () -> Unit,
    onDelete: () -> Unit,
) {
    // A null photo becomes an empty string through orEmpty, so onInspectPhoto always receives a
    // non-null path together with the title.
    val inspect: (CapturedPhoto?, String) -> Unit = { photo, title -> onInspectPhoto(photo.orEmpty(), title) }
    // The card reports the tapped photo as an index: 0 opens the front photo and any other value
    // opens the date photo, both labelled with this slotNumber.
    BatchItemManageCard(
        slotNumber = slotNumber,
        item = item,
        onInspectPhoto = { managed, photo ->
            if (photo == 0) inspectFrontPhoto(inspect, managed, slotNumber) else inspectDatePhoto(inspect, managed, slotNumber)
        },
        onRetakeFront = onRetakeFront,
        onShootOrRetakeDate = onShootOrRetakeDate,
        onMarkDateSkipped = onMarkDateSkipped,
        onDelete = onDelete,
        onDismiss = onDismiss,
    )
}

@Composable
internal fun CloseButtonContent() {
    Icon(Icons.Rounded.Close, contentDescription = "닫기", modifier = Modifier.size(18.dp), tint = muted)
}

/**
 * The four corner-label composables below go through this one text style, and the two top badges
 * show the same word.
 */
@Composable
private fun PhotoCornerLabel(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun FrontTopBadge() = PhotoCornerLabel("확대")

@Composable
internal fun FrontBottomLabel() = PhotoCornerLabel("앞면")

@Composable
internal fun DateTopBadge() = PhotoCornerLabel("확대")

@Composable
internal fun DateBottomLabel() = PhotoCornerLabel("유통기한")

@Composable
internal fun RetakeFrontButtonContent() {
    Text("앞면 다시 찍기", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ShootOutlinedButtonContent() {
    Text("기한 다시 찍기", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ShootButtonContent() {
    Text("기한 촬영하기", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun MarkSkippedContent() {
    Text("기한 사진 없이 담기", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun DeleteTextContent() {
    Text("이 제품 삭제", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ConfirmButtonContent() {
    Text("확인", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
}
