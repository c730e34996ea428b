/*
 * Shows a sync toggle whose state is stored in account-scoped preferences and drives background
 * sync scheduling, plus a confirmation dialog for either deleting the account or logging out.
 */
package com.brirevel.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

@Composable
fun AccountSyncSection(busy: Boolean) {
    val context = LocalContext.current
    val scope = AccountSession.scope(context)
    // Keying on scope reloads the preferences whenever the scope value changes, and keying enabled
    // on prefs re-reads the stored flag, which defaults to true when unset.
    val prefs = remember(scope) { AccountSession.syncPrefs(context) }
    var enabled by remember(prefs) { mutableStateOf(prefs.getBoolean("syncEnabled", true)) }
    SyncSettings(enabled, {
        enabled = it
        // The write uses apply, so it is asynchronous; scheduling then follows the new value, and
        // turning sync off only calls cancelMidnightSync.
        prefs.edit().putBoolean("syncEnabled", it).apply()
        if (it) InventorySync.schedule(context) else InventorySync.cancelMidnightSync(context)
    }, busy)
}

@Composable
fun AccountConfirmation(action: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Only the exact string "delete" selects the deletion wording and coral button; any other
    // action value gets the logout texts.
    val title = if (action == "delete") "정말 기한톡에서 탈퇴하시겠습니까?" else "기한톡에서 로그아웃할까요?"
    val text = if (action == "delete") "회원 탈퇴 시 서버에 저장된 제품 정보와 계정 연동 데이터가 영구 삭제되며 복구할 수 없습니다. 계속하시겠습니까?" else "현재 기기에서 로그아웃합니다. 계정별 보관함 데이터는 서버에 안전하게 보존되며, 다른 아이디로 로그인하면 해당 아이디의 보관함만 독립적으로 표시됩니다."
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(if (action == "delete") "탈퇴하기" else "로그아웃", color = if (action == "delete") coral else green, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(text) }
    )
}
