/*
 * Shows one product in a dialog and sends every change out through callbacks rather than changing
 * the product itself. Quantity steps pass a copy with the new count to onSaveFull, status buttons
 * pass the target ItemStatus to onStatus, and delete, edit and close go to their own callbacks.
 * The only local state is which photo path is being inspected: tapping a thumbnail sets it, and
 * the inspect modal, composed after the dialog, clears it.
 */
package com.brirevel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * One product: its photos (tap to inspect), dates and quantity, with edit, consume, discard and
 * delete. Quantity changes are saved at once through [onSaveFull].
 */
@Composable
fun ProductDetail(
    product: Product,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onStatus: (ItemStatus) -> Unit,
    onDelete: () -> Unit,
    onSaveFull: (Product) -> Unit,
) {
    // Null means no photo is open. Otherwise it holds the path of the tapped thumbnail, which is
    // always one of the paths in photos.
    var inspect by remember { mutableStateOf<String?>(null) }
    // Blank paths are dropped, so zero, one or two thumbnails appear, with the front photo before
    // the date photo. Each photo is titled 01 or 02 and carries the product name.
    val photos = listOfNotNull(
        product.frontPhoto.takeIf(String::isNotBlank)?.let { InspectablePhoto(it, "01 제품 표지", product.name) },
        product.datePhoto.takeIf(String::isNotBlank)?.let { InspectablePhoto(it, "02 소비기한", product.name) },
    )
    // The sign picks the label below. For example, 3 shows "D-3", 0 shows the today text, and -2
    // shows "2일 지남" in coral, since any negative value turns the line coral.
    val days = product.daysLeft()

    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(24.dp), color = canvas) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes weight without filling its share, so a long name gives up
                    // width rather than pushing the close button out. The weighted Box after it
                    // then holds the button at the end of the row.
                    Text(product.name, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f, fill = false))
                    if (product.isChild) {
                        Surface(shape = RoundedCornerShape(50), color = Color(0xFFF59E0B), modifier = Modifier.padding(start = 6.dp)) {
                            CommonUiContent.childBadge()
                        }
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        IconButton(onClick = onClose, content = CommonUiContent.mutedCloseIcon)
                    }
                }
                Text("${product.category.emoji} ${product.category.label} · ${product.storage.label} · ${product.status.label}", color = muted, fontSize = 13.sp)
                Text(
                    "${product.dateKind.label} ${product.expiry} (" + when {
                        days > 0 -> "D-$days"
                        days == 0 -> "오늘까지"
                        else -> "${-days}일 지남"
                    } + ")",
                    color = if (days < 0) coral else ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
                if (photos.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each thumbnail gets an equal share of the row. PhotoPreview decodes it
                        // with its longer side near 420 pixels, and tapping it sets inspect.
                        photos.forEach { photo ->
                            Box(
                                Modifier.weight(1f).height(110.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
                                    .clickable { inspect = photo.path },
                            ) { PhotoPreview(photo.path, Modifier.fillMaxSize(), photo.title, 420, ContentScale.Crop) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("수량", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The minus button is disabled at 1, so it never sends a quantity below 1. For
                    // example, 2 sends a copy with 1, and then the button turns off. Plus has no
                    // upper limit. The count shown is read from product, so a new value appears
                    // only once the caller passes the updated product back in.
                    TextButton(onClick = { onSaveFull(product.copy(quantity = product.quantity - 1)) }, enabled = product.quantity > 1) { Text("−") }
                    Text("${product.quantity}개", color = ink)
                    TextButton(onClick = { onSaveFull(product.copy(quantity = product.quantity + 1)) }) { Text("+") }
                }
                if (product.note.isNotBlank()) Text(product.note, color = ink, fontSize = 13.sp)
                Text(product.registeredRelativeText(), color = muted, fontSize = 12.sp)
                // Active items offer the consume and discard buttons. Any other status offers only
                // the move back to ACTIVE.
                if (product.status == ItemStatus.ACTIVE) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { onStatus(ItemStatus.USED) }, modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = green),
                        ) { Text("다 먹었어요") }
                        OutlinedButton(onClick = { onStatus(ItemStatus.DISCARDED) }, modifier = Modifier.weight(1f)) { Text("폐기했어요", color = coral) }
                    }
                } else {
                    OutlinedButton(onClick = { onStatus(ItemStatus.ACTIVE) }, modifier = Modifier.fillMaxWidth()) { Text("보관 중으로 되돌리기") }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = onDelete) { Text("삭제", color = coral) }
                    TextButton(onClick = onEdit) { Text("수정", color = green, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    // The title is looked up by path, which finds a match because inspect is only ever set from a
    // path in photos. The modal receives all photos, and its trailing callback resets inspect to
    // null, which removes it.
    inspect?.let { path ->
        PhotoInspectModal(path, photos.first { it.path == path }.title, photos) { inspect = null }
    }
}
