/*
 * Renders the family dashboard as a run of white cards, plus the dialog that downloads pending
 * photos in bulk. The dashboard keeps one piece of its own state: a copy of the group that
 * regenerateInviteCodeFlow may replace, reset whenever the caller passes a new group. The caller
 * supplies busy, media, activity and profile data, and most buttons report back through callbacks.
 * The dialog only shows the progress numbers it is given and calls onSyncAll or onDismiss.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The family page while the user belongs to a family: live sync bar, name and invite code (with a
 * new code on request), members, photo sync, recent activity, nickname and leave.
 */
@Composable
fun FamilyActiveDashboard(
    group: FamilyGroup,
    currentProfile: AccountProfile?,
    activities: List<FamilyActivity>,
    pendingMedia: List<PendingMediaItem>,
    isCheckingMedia: Boolean,
    busy: Boolean,
    onOpenSyncModal: () -> Unit,
    onRefreshPendingMedia: () -> Unit,
    onRefreshGroup: () -> Unit,
    onEditNickname: () -> Unit,
    onRequestLeave: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // FamilyClient is remembered with no key, so one instance serves the dashboard for as long as
    // it stays in composition.
    val client = remember { FamilyClient(context) }
    // The invite code is renewed here, so the shown family follows the new code until the next
    // group refresh hands in a new snapshot.
    val family = remember(group) { mutableStateOf<FamilyGroup?>(group) }
    // inviteBusy is handed to regenerateInviteCodeFlow and disables the new-code button along with
    // the caller's busy flag. Other buttons ignore it.
    val inviteBusy = remember { mutableStateOf(false) }
    // family starts as the current group on every new group, so the fallback to group applies only
    // if the flow stores null into family.
    val shown = family.value ?: group

    // The sync bar's settings action is wired to onRefreshGroup, the same callback as the refresh
    // button below.
    FamilyLiveSyncBar(family = shown, onOpenFamilySettings = onRefreshGroup)

    DashboardCard {
        Text(shown.name, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("구성원 ${shown.members.size}명", color = muted, fontSize = 12.sp)
        Text("초대 코드: ${shown.inviteCode}", color = green, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The renewal runs in the composition's scope, so it is cancelled if the dashboard
            // leaves composition before it finishes.
            OutlinedButton(
                enabled = !busy && !inviteBusy.value,
                onClick = { scope.launch { regenerateInviteCodeFlow(client, context, inviteBusy, family) } },
            ) { Text("새 초대 코드 받기") }
            TextButton(enabled = !busy, onClick = onRefreshGroup) { Text("새로고침") }
        }
    }

    DashboardCard {
        Text("가족 구성원", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        shown.members.forEach { member ->
            val me = member.userId == currentProfile?.id
            // The role match ignores case, so "owner" and "OWNER" both get the owner suffix. Any
            // other role adds nothing.
            val role = if (member.role.equals("OWNER", ignoreCase = true)) " · 방장" else ""
            Text("${member.name}${if (me) " (나)" else ""}$role", color = ink, fontSize = 13.sp)
        }
        TextButton(enabled = !busy, onClick = onEditNickname) { Text("호칭 변경하기") }
    }

    DashboardCard {
        Text("가족 사진 동기화", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // While a check runs, the checking text replaces the count.
        Text(
            if (isCheckingMedia) "사진 상태를 확인하는 중..." else "받지 않은 가족 사진 ${pendingMedia.size}장",
            color = muted,
            fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = !busy && !isCheckingMedia, onClick = onRefreshPendingMedia) { Text("사진 확인") }
            // Downloading needs at least one pending photo. The check button is disabled instead
            // while a check is in progress.
            Button(enabled = !busy && pendingMedia.isNotEmpty(), onClick = onOpenSyncModal) { Text("사진 받기") }
        }
    }

    // With no activity the whole card is left out. Otherwise at most the first 10 entries show, in
    // the order given.
    if (activities.isNotEmpty()) {
        DashboardCard {
            Text("최근 가족 활동", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            activities.take(10).forEach { a ->
                Text("${a.userName} · ${a.action} · ${a.productName}", color = muted, fontSize = 12.sp)
            }
        }
    }

    TextButton(enabled = !busy, onClick = onRequestLeave, modifier = Modifier.fillMaxWidth()) {
        Text("가족 연동 해제", color = coral, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DashboardCard(content: @Composable () -> Unit) {
    // Shared frame for every dashboard card: full width, white, 20dp corners, 1dp border, with
    // content stacked 6dp apart inside 18dp padding.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8E1)),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/**
 * Downloads every photo other family members shared that this device does not have yet. It
 * cannot be closed while the download runs.
 */
@Composable
fun BulkFamilyPhotoSyncDialog(
    pendingMedia: List<PendingMediaItem>,
    isSyncingAllMedia: Boolean,
    syncProgressCurrent: Int,
    syncProgressTotal: Int,
    onDismiss: () -> Unit,
    onSyncAll: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("가족 사진 받기") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("가족이 공유한 사진 ${pendingMedia.size}장을 이 기기로 받습니다.", color = muted, fontSize = 13.sp)
                // The progress row shows only while syncing. The bar has no progress value, so the
                // numbers carry the count, e.g. "3 / 12".
                if (isSyncingAllMedia) {
                    Text("$syncProgressCurrent / $syncProgressTotal", color = ink, fontSize = 13.sp)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            Button(enabled = !isSyncingAllMedia && pendingMedia.isNotEmpty(), onClick = onSyncAll) { Text("모두 받기") }
        },
        dismissButton = {
            TextButton(enabled = !isSyncingAllMedia, onClick = onDismiss) { Text("닫기") }
        },
    )
}
