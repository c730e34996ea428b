/*
 * Reads vm.batchItems, keeps only items with a photo, and shows one editable card per product.
 * Each edit in a card is sent back as a modified copy through vm.updateBatchItem, so the cards
 * hold no product data of their own except the typed date text. Removal goes through removeTarget:
 * a card's remove button sets it, the alert either confirms or clears it, and only confirming
 * calls vm.removeBatchItem. The save button hands onSaved to vm.saveBatch and is enabled only
 * while at least one shown item is valid and vm.busy is false.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate

/**
 * Review of the analysed batch: each product with its photo, name and expiry to correct and
 * confirm, then one save for every confirmed product. Removing a product asks first.
 */
@Composable
fun BatchReviewDialog(
    vm: AppViewModel,
    activeProducts: List<Product>,
    onClose: () -> Unit,
    onSaved: () -> Unit,
    onAddMore: () -> Unit,
) {
    // The header count, the card numbers and the removal title all use this filtered list. An
    // item's number is therefore its position among items with a photo, not its position in
    // vm.batchItems.
    val items = vm.batchItems.filter { it.hasPhoto }
    // This count sets both the save button's label and whether it is enabled. With 3 of 5 items
    // valid the button reads "3개 보관함에 저장"; with 0 valid it is disabled.
    val validCount = items.count { it.isValid }
    // Holds the item waiting for removal confirmation; null means no alert is shown. It uses plain
    // remember, so it resets if the dialog leaves composition.
    var removeTarget by remember { mutableStateOf<BatchDraftItem?>(null) }

    // Turning off the platform default width lets the surface fill the screen. A back press or an
    // outside tap calls onClose directly, without the busy check that the close button has.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Canvas) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "등록할 제품 확인 (${items.size}개)",
                        modifier = Modifier.weight(1f),
                        color = ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    TextButton(onClick = onClose, enabled = !vm.busy) { Text("닫기", color = muted) }
                }
                Text("제품명과 유통기한을 확인한 뒤 등록해 주세요.", color = muted, fontSize = 12.sp)
                // weight(1f) gives the list all the height left after the header and the button
                // row, so the buttons stay on screen however many cards there are.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // alreadyStored is an exact name match against the active products. Stored
                    // products with blank names are skipped, so an item with a blank name is never
                    // flagged.
                    itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                        BatchReviewItemCard(
                            index = index,
                            item = item,
                            alreadyStored = activeProducts.any { it.name.isNotBlank() && it.name == item.name },
                            enabled = !vm.busy,
                            onChange = { vm.updateBatchItem(it) },
                            onRemove = { removeTarget = item },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onAddMore, enabled = !vm.busy) { Text("더 촬영하기", color = green) }
                    Button(
                        onClick = { vm.saveBatch(onSaved) },
                        enabled = validCount > 0 && !vm.busy,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = green),
                    ) {
                        Text("${validCount}개 보관함에 저장", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // If the target is no longer in items, indexOfFirst returns -1 and the title shows product #0.
    removeTarget?.let { target ->
        val number = items.indexOfFirst { it.id == target.id } + 1
        // Confirm removes the item first and then clears removeTarget. Dismissing or cancelling
        // only clears it and leaves the item in place.
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            title = { Text("제품 #$number 을(를) 뺄까요?", fontWeight = FontWeight.Bold) },
            text = { Text("이 제품의 사진과 분석 결과가 삭제됩니다.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.removeBatchItem(target.id)
                    removeTarget = null
                }) { Text("빼기", color = coral) }
            },
            dismissButton = { TextButton(onClick = { removeTarget = null }) { Text("취소") } },
        )
    }
}

/**
 * Edits never change item in place. Each control builds a copy and passes it to onChange, and the
 * card redraws from the item it receives next.
 */
@Composable
private fun BatchReviewItemCard(
    index: Int,
    item: BatchDraftItem,
    alreadyStored: Boolean,
    enabled: Boolean,
    onChange: (BatchDraftItem) -> Unit,
    onRemove: () -> Unit,
) {
    // The typed date is kept as text until it parses; a date that does not parse leaves no expiry.
    var dateText by remember(item.id) { mutableStateOf(item.expiry?.toString().orEmpty()) }
    Surface(shape = RoundedCornerShape(16.dp), color = androidx.compose.ui.graphics.Color.White) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // When the front photo is blank, the date photo is shown instead, so an item with only
            // a date shot still has a thumbnail.
            PhotoPreview(item.frontPhoto.ifBlank { item.datePhoto }, Modifier.size(72.dp), "제품 #${index + 1} 사진", 300)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("제품 #${index + 1}", color = green, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                // The field shows item.name, so a typed character appears only after onChange has
                // updated the item and the updated item comes back in the next composition.
                OutlinedTextField(
                    value = item.name,
                    onValueChange = { onChange(item.copy(name = it)) },
                    label = { Text("제품명") },
                    singleLine = true,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (alreadyStored) Text("보관함에 같은 이름의 제품이 있어요", color = coral, fontSize = 11.sp)
                // Each keystroke parses the trimmed text as an ISO date. While the entry is
                // incomplete, parsing fails and expiry is set to null. The field keeps the raw
                // text because dateText is remembered by item.id, which these copies do not
                // change.
                OutlinedTextField(
                    value = dateText,
                    onValueChange = { text ->
                        dateText = text
                        onChange(item.copy(expiry = runCatching { LocalDate.parse(text.trim()) }.getOrNull()))
                    },
                    label = { Text("유통기한 (YYYY-MM-DD)") },
                    singleLine = true,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Chips appear only when there are at least two candidates; a single candidate
                // gets no chip.
                if (item.dateCandidates.size > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip sets both dateText and expiry, so the field and the item stay in
                        // step.
                        item.dateCandidates.forEach { date ->
                            TextButton(onClick = {
                                dateText = date.toString()
                                onChange(item.copy(expiry = date))
                            }, enabled = enabled) { Text(date.toString(), fontSize = 12.sp) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Confirmation is stored on the item, so it goes through vm.updateBatchItem
                    // like every other edit.
                    Checkbox(
                        checked = item.isConfirmed,
                        onCheckedChange = { onChange(item.copy(isConfirmed = it)) },
                        enabled = enabled,
                    )
                    Text("확인 완료", color = ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // This only asks the dialog to confirm; nothing is removed until the alert's
                    // confirm button is pressed.
                    TextButton(onClick = onRemove, enabled = enabled) { Text("빼기", color = coral) }
                }
            }
        }
    }
}
