/*
 * Shows a bottom sheet that merges two product sources into one list, where each row can be
 * restored or deleted for good and the whole list can be emptied after a confirmation. The merged
 * list is rebuilt from TrashManager's stored trash for the current account scope whenever its
 * trash count flow emits or the caller's list changes. Every action goes out through the caller's
 * callbacks, and the confirmation dialog sits outside the sheet.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The trash: the deleted products TrashManager keeps (the pantry's trash count counts them) and the
 * consumed or discarded ones the caller passes. Restore one, delete one for good, or empty all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashBinSheet(
    trashedItems: List<Product>,
    onDismiss: () -> Unit,
    onRestore: (Product) -> Unit,
    onDeletePermanently: (String) -> Unit,
    onEmptyTrash: () -> Unit,
) {
    // Set only by the empty button. Both dialog buttons and a dismiss clear it, so the dialog
    // never reopens on its own.
    var confirmEmpty by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val trashCount by TrashManager.trashCount.collectAsState()
    // The keys are the trash count and the caller's list. A new count from TrashManager re-reads
    // storage, which would otherwise stay stale after a delete or restore. Stored entries come
    // first, labelled with their reason, and the caller's items follow, labelled with their
    // status. For example, 2 stored entries and 1 consumed item give 3 rows.
    val items = remember(trashCount, trashedItems) {
        TrashManager.getTrash(context, AccountSession.scope(context)).map { it.product to it.reason } +
            trashedItems.map { it to it.status.label }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = canvas) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("휴지통", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The empty button is hidden when neither source has anything. It does not empty
                // anything directly; it only opens the confirmation.
                if (items.isNotEmpty()) {
                    TextButton(onClick = { confirmEmpty = true }) { Text("휴지통 비우기", color = coral) }
                }
            }
            if (items.isEmpty()) {
                Text("휴지통이 비어 있어요.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
            }
            // Rows from both sources call the same callbacks. Restore gets the whole product,
            // while permanent delete gets only its id.
            items.forEach { (p, label) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("$label · ${p.expiry}", color = muted, fontSize = 12.sp)
                    }
                    OutlinedButton(onClick = { onRestore(p) }) { Text("복원", color = green) }
                    TextButton(onClick = { onDeletePermanently(p.id) }) { Text("영구 삭제", color = coral) }
                }
            }
        }
    }
    if (confirmEmpty) {
        AlertDialog(
            onDismissRequest = { confirmEmpty = false },
            title = { Text("휴지통 비우기") },
            text = { Text("휴지통의 제품 ${items.size}개를 영구 삭제합니다.") },
            confirmButton = { TextButton(onClick = { confirmEmpty = false; onEmptyTrash() }) { Text("비우기", color = coral) } },
            dismissButton = { TextButton(onClick = { confirmEmpty = false }) { Text("취소") } },
        )
    }
}
