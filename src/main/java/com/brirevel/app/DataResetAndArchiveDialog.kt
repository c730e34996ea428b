/*
 * Lets the user empty their whole inventory, or the shared family inventory when a family is
 * present, and bring back any earlier snapshot the server keeps of it, all on one full page. The
 * archive list is fetched once when the page first appears and again after every reset or restore.
 * Each entry is a JSONObject drawn as a row showing its date, scope, product count and who reset
 * it. Both actions go through a confirmation AlertDialog whose confirm button sets a shared busy
 * flag, clears the last error and launches a coroutine that calls InventorySync. While busy, the
 * reset and restore buttons are disabled and a progress bar shows, and errorMessage holds the most
 * recent failure text.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * onDismiss is handed to FullPage for closing the page. onResetComplete and onRestoreComplete are
 * called from the coroutines, after the matching InventorySync call has returned and the list has
 * been reloaded.
 */
@Composable
fun DataResetAndArchiveDialog(
    onDismiss: () -> Unit,
    onResetComplete: () -> Unit,
    onRestoreComplete: () -> Unit
) {
    // context is captured by the lambdas and coroutines below and passed to every session and
    // InventorySync call.
    val context = LocalContext.current
    // This scope is tied to the composable's lifetime, so a reset or restore coroutine started
    // here is cancelled if the page leaves composition before the call finishes.
    val scope = rememberCoroutineScope()
    // remember with no key reads the family only once, so a family joined or left while the page
    // stays open is not reflected until the page is composed anew.
    val family = remember { FamilySession.getFamily(context) }
    // isFamily only switches wording on this page, and no family value is passed to any
    // InventorySync call here.
    val isFamily = family != null
    // profile is only checked for null, to decide whether the initial archive fetch runs, and like
    // family it is read once.
    val profile = remember { AccountSession.profile(context) }

    // busy is true while any InventorySync call is in flight. It gates the action buttons, the
    // outside-tap dismissal of both confirm dialogs and the progress bar.
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Holds the server's entries in the order returned, without sorting, and is replaced as a
    // whole by each successful listArchives call.
    var archives by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Opens the reset confirmation; it is set only by the reset button and cleared by confirm,
    // cancel or an idle dismissal.
    var showConfirmReset by remember { mutableStateOf(false) }
    // A non-null value both opens the restore confirmation and names the archive it will restore.
    var selectedArchiveForRestore by remember { mutableStateOf<JSONObject?>(null) }

    // Renders epoch milliseconds as year-month-day hour:minute in the device's time zone, and one
    // remembered instance serves every row and the restore dialog.
    val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()) }

    // With Unit as the key, this runs once when the dialog is first composed. Nothing is fetched
    // when there is no profile. A failed fetch leaves archives empty and shows its error.
    LaunchedEffect(Unit) {
        if (profile != null) {
            busy = true
            // Any exception from listArchives is caught, so a failed fetch sets errorMessage
            // instead of crashing the composition.
            runCatching { archives = InventorySync.listArchives(context) }
                .onFailure { errorMessage = it.message ?: "백업 목록을 불러오지 못했습니다." }
            // Cleared whether the fetch succeeded or failed, which re-enables the buttons.
            busy = false
        }
    }

    FullPage("보관함 전체 초기화", onDismiss) {
        // Section 1: Reset action
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFFCD5C8))
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⚠️", fontSize = 22.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("보관함 한 번에 비우기", color = coral, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                // family!! cannot throw here because isFamily is true only when family is
                // non-null.
                Text(
                    text = if (isFamily) {
                        "현재 '${family!!.name}' 가족 공동 보관함을 사용 중입니다.\n초기화하면 가족 모두의 보관함이 0개로 비워지며, 초기화 직전 목록은 서버에 자동 백업되어 언제든 통째로 되돌릴 수 있어요."
                    } else {
                        "현재 보관 중인 모든 제품을 한 번에 0개로 비웁니다.\n초기화 직전 목록은 서버에 자동 백업되므로 원할 때 언제든 그 시점 그대로 통째로 되돌릴 수 있어요."
                    },
                    color = ink,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(14.dp))
                // Only opens the confirm dialog, and the reset itself starts from that dialog.
                // Being disabled while busy stops a reset from starting during the initial fetch
                // or another call.
                Button(
                    onClick = {
                        showConfirmReset = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = coral, contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp)
                ) {
                    Text(
                        if (isFamily) "가족 공동 보관함 전체 비우기" else "보관함 전체 비우기",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // Section 2: Recovery stack (복구 스택)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFE2E8E1))
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("⏪ 초기화 전 시점으로 되돌리기", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Surface(shape = RoundedCornerShape(8.dp), color = lime) {
                        // Shows the current list size, so three entries read as a count of 3. It
                        // stays at 0 while loading and after a failed fetch.
                        Text(
                            "${archives.size}개 백업",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = green,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "보관함을 전체 초기화할 때마다 직전 상태가 자동 저장돼요. 원하는 시점을 선택하면 당시 보관함 전체를 그대로 되돌릴 수 있습니다.",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(14.dp))

                // Also shown when there is no profile or when the initial fetch failed (with its
                // error below), since both leave the list empty.
                if (archives.isEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = canvas
                    ) {
                        Text(
                            "저장된 이전 백업 상태가 없습니다. 보관함을 한 번 초기화하면 여기에 복구 스택이 쌓입니다.",
                            modifier = Modifier.padding(16.dp),
                            color = muted,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Fields are read with opt getters, so a missing key falls back instead of
                    // throwing. A missing productCount reads as 0, and a missing resetByUserName
                    // uses the default name string.
                    archives.forEach { archive ->
                        val count = archive.optInt("productCount", 0)
                        val resetUserName = archive.optString("resetByUserName", "사용자")
                        val type = archive.optString("targetType")
                        val createdAt = archive.optLong("createdAt", 0L)
                        // A createdAt of 0 or less, including a missing key, shows the fallback
                        // label instead of a date. Positive values are read as epoch milliseconds.
                        val dateStr = if (createdAt > 0L) formatter.format(Instant.ofEpochMilli(createdAt)) else "이전 시점"

                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = canvas
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the text column all remaining width, so the
                                // restore button keeps its own size at the end of the row.
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(dateStr, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        Spacer(Modifier.width(6.dp))
                                        // The match is exact and case-sensitive. Only "FAMILY"
                                        // gets the green family badge, and any other or missing
                                        // targetType gets the blue personal one.
                                        Surface(
                                            shape = RoundedCornerShape(6.dp),
                                            color = if (type == "FAMILY") Color(0xFFE8F5E9) else Color(0xFFE3F2FD)
                                        ) {
                                            Text(
                                                if (type == "FAMILY") "가족" else "개인",
                                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                                color = if (type == "FAMILY") green else Color(0xFF1565C0),
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                    Spacer(Modifier.height(3.dp))
                                    Text(
                                        "보관 제품 ${count}개 · 초기화: $resetUserName",
                                        color = muted,
                                        fontSize = 12.sp
                                    )
                                }
                                // Only stores the archive to open the restore confirmation, and
                                // nothing is sent until that dialog is confirmed.
                                Button(
                                    onClick = {
                                        selectedArchiveForRestore = archive
                                    },
                                    enabled = !busy,
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = green)
                                ) {
                                    Text("복구", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Set by a failed list fetch, reset or restore, and cleared when a reset or restore starts.
        errorMessage?.let {
            // The text is either the exception's message or, when it has none, the fixed fallback
            // given at the matching onFailure.
            Spacer(Modifier.height(10.dp))
            Text(it, color = coral, fontSize = 12.sp)
        }

        // Shown during the initial fetch and during every reset or restore, since each of them
        // sets busy.
        if (busy) {
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    // Reset confirm dialog
    if (showConfirmReset) {
        // A back press or outside tap closes the dialog only when busy is false.
        AlertDialog(
            onDismissRequest = { if (!busy) showConfirmReset = false },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmReset = false
                        busy = true
                        errorMessage = null
                        scope.launch {
                            // Order matters. The server archives and resets first, then the
                            // list is reloaded so the new backup shows up, and only then is the
                            // caller told. If the reset throws, the later steps are skipped and
                            // onResetComplete is not called; a failed reload keeps the old list.
                            runCatching {
                                InventorySync.fullResetWithArchive(context)
                                runCatching { archives = InventorySync.listArchives(context) }
                                onResetComplete()
                            }.onFailure { errorMessage = it.message ?: "초기화에 실패했습니다." }
                            // Cleared after success and after failure alike, so the buttons always
                            // come back once the coroutine ends.
                            busy = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = coral)
                ) {
                    Text("초기화 실행")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmReset = false }) {
                    // Cancel just closes the dialog, because nothing has been sent to the server
                    // yet.
                    Text("취소")
                }
            },
            title = {
                Text(
                    text = if (isFamily) "가족 공동 냉장고를 초기화할까요?" else "보관함을 전체 초기화할까요?",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = if (isFamily) {
                        "가족 구성원 전원의 보관함 목록이 함께 0개로 비워집니다.\n\n현재 보관 중인 제품 목록은 서버에 자동 백업되므로 원할 때 언제든 통째로 되돌릴 수 있어요."
                    } else {
                        "현재 등록된 모든 제품이 한 번에 0개로 비워집니다.\n\n초기화 직전 목록은 서버에 자동 백업되므로 원할 때 언제든 통째로 되돌릴 수 있어요."
                    },
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        )
    }

    // Restore confirm dialog
    selectedArchiveForRestore?.let { archive ->
        val aid = archive.optString("id")
        // These values come from the same JSONObject as the tapped row, so the title and count
        // match that row. A missing or non-positive createdAt uses this dialog's own fallback
        // label instead of the row's.
        val count = archive.optInt("productCount", 0)
        val createdAt = archive.optLong("createdAt", 0L)
        val dateStr = if (createdAt > 0L) formatter.format(Instant.ofEpochMilli(createdAt)) else "선택 시점"

        // Uses the same busy gate on outside dismissal as the reset dialog.
        AlertDialog(
            onDismissRequest = { if (!busy) selectedArchiveForRestore = null },
            confirmButton = {
                Button(
                    onClick = {
                        selectedArchiveForRestore = null
                        busy = true
                        errorMessage = null
                        scope.launch {
                            // aid was read before selectedArchiveForRestore was cleared, so the
                            // coroutine still holds the chosen id after the dialog closes. The
                            // list is reloaded after the restore, and onRestoreComplete runs once
                            // the restore succeeds; a failed reload keeps the old list.
                            runCatching {
                                // The archive's id string is the only value sent to pick which
                                // snapshot to restore.
                                InventorySync.restoreArchive(context, aid)
                                runCatching { archives = InventorySync.listArchives(context) }
                                onRestoreComplete()
                            }.onFailure { errorMessage = it.message ?: "복구에 실패했습니다." }
                            // As with reset, busy is cleared on both outcomes, so the list's
                            // restore buttons are enabled again.
                            busy = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = green)
                ) {
                    Text("복구 실행")
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedArchiveForRestore = null }) {
                    // Cancel clears the selection, which removes the dialog without any server
                    // call.
                    Text("취소")
                }
            },
            title = {
                Text("[$dateStr] 상태로 복구할까요?", fontWeight = FontWeight.Bold)
            },
            text = {
                Text(
                    text = "해당 초기화 시점에 보관 중이던 ${count}개의 제품 상태로 보관함이 복원됩니다.\n기존의 다른 시점 데이터와 섞이지 않고 당시 상태 그대로 깔끔하게 되돌아갑니다.",
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        )
    }
}
