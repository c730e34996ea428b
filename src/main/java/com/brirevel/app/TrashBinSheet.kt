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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The products put away (consumed or discarded): restore one, delete one for good, or empty all. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashBinSheet(
    trashedItems: List<Product>,
    onDismiss: () -> Unit,
    onRestore: (Product) -> Unit,
    onDeletePermanently: (String) -> Unit,
    onEmptyTrash: () -> Unit,
) {
    var confirmEmpty by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = canvas) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("휴지통", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (trashedItems.isNotEmpty()) {
                    TextButton(onClick = { confirmEmpty = true }) { Text("휴지통 비우기", color = coral) }
                }
            }
            if (trashedItems.isEmpty()) {
                Text("휴지통이 비어 있어요.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
            }
            trashedItems.forEach { p ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("${p.status.label} · ${p.expiry}", color = muted, fontSize = 12.sp)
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
            text = { Text("휴지통의 제품 ${trashedItems.size}개를 영구 삭제합니다.") },
            confirmButton = { TextButton(onClick = { confirmEmpty = false; onEmptyTrash() }) { Text("비우기", color = coral) } },
            dismissButton = { TextButton(onClick = { confirmEmpty = false }) { Text("취소") } },
        )
    }
}
