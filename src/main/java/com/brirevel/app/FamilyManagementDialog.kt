/*
 * Builds the family-sharing screen and the invite-code parser it relies on. The screen picks one
 * of three views from two pieces of state: with no signed-in profile it shows a login prompt, with
 * a profile but no family it shows tabs to create a family or join one by code, and with both it
 * hands off to FamilyActiveDashboard. On entry it rereads the profile and, when signed in, loads
 * the family, its activities and pending media through FamilyClient and FamilyMediaSync. Create,
 * join, leave and group refresh run in the composition's coroutine scope and raise busy, which
 * shows the progress bar and disables buttons. Three overlay dialogs, for leaving, renaming and
 * bulk photo sync, are each driven by their own boolean flag.
 */
package com.brirevel.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Reduces pasted or typed text to an uppercase invite code by trying three rules in order. A query
 * parameter code= followed by 6 to 10 letters or digits wins first, so "join?code=ab12cd&x=1"
 * gives "AB12CD". Next comes the label 초대 코드 or 코드 with an optional ASCII or full-width colon, so
 * "코드: xy7890" gives "XY7890". Otherwise the whole text is uppercased, filtered and cut to 10
 * characters.
 */
fun extractInviteCodeFromInput(raw: String): String {
    val text = raw.trim()
    // The pattern has no end boundary, so a longer run such as code=ABCDEFGHIJKL keeps only its
    // first 10 characters. IGNORE_CASE also lets CODE= match.
    val asUrlCode = Regex("""[?&]code=([A-Za-z0-9]{6,10})""", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
    if (asUrlCode != null) return asUrlCode.uppercase()
    val asLabelCode = Regex("""(?:초대\s*코드|코드)\s*[:：]?\s*([A-Za-z0-9]{6,10})""", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
    if (asLabelCode != null) return asLabelCode.uppercase()
    // Uppercasing runs before the filter, so lowercase ASCII letters survive while Hangul, spaces
    // and punctuation are dropped: "ab-12 cd" gives "AB12CD", and blank input gives an empty
    // string. The result may be shorter than 6, which leaves the join button disabled.
    return text.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(10)
}

/**
 * initialInviteCode may be raw text such as a shared message; it is cleaned before it is shown or
 * used. onFamilyChanged runs after every change this screen makes to the family.
 */
@Composable
fun FamilyManagementDialog(
    initialInviteCode: String = "",
    onDismiss: () -> Unit,
    onFamilyChanged: () -> Unit = {},
    onOpenAccountSettings: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one FamilyClient serves every action for as long as this screen stays in
    // composition.
    val client = remember { FamilyClient(context) }
    // Seeded from the stored session so a known family shows at once; the fetch in the entry
    // effect then replaces it.
    val group = remember { mutableStateOf(FamilySession.getFamily(context)) }
    val activities = remember { mutableStateOf<List<FamilyActivity>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Keyed on the raw parameter, so the parse reruns only when initialInviteCode changes.
    val cleanInitialInviteCode = remember(initialInviteCode) { extractInviteCodeFromInput(initialInviteCode) }
    // 0 is the create tab and 1 the join tab; a non-blank cleaned code, even one too short to
    // submit, opens the join tab.
    val mode = remember { mutableIntStateOf(if (cleanInitialInviteCode.isNotBlank()) 1 else 0) }
    val newFamilyName = remember { mutableStateOf("우리집 냉장고") }
    val inviteCode = remember { mutableStateOf(cleanInitialInviteCode) }

    // A null profile means signed out and selects the login view. Only this line, the entry effect
    // and changeFamilyName touch it here.
    val currentProfile = remember { mutableStateOf(AccountSession.profile(context)) }
    val showLeaveConfirm = remember { mutableStateOf(false) }
    val showEditNicknameDialog = remember { mutableStateOf(false) }

    // Photo Sync states
    val pendingMedia = remember { mutableStateOf<List<PendingMediaItem>>(emptyList()) }
    val isCheckingMedia = remember { mutableStateOf(false) }
    val isSyncingAllMedia = remember { mutableStateOf(false) }
    // Both counters are fed by the sync progress callback and read by the sync dialog.
    val syncProgressCurrent = remember { mutableIntStateOf(0) }
    val syncProgressTotal = remember { mutableIntStateOf(0) }
    val showPhotoSyncModal = remember { mutableStateOf(false) }

    // mode and inviteCode are remembered without keys, so this effect carries a later change of
    // initialInviteCode into them. On the first composition it writes the values they already
    // hold.
    LaunchedEffect(cleanInitialInviteCode) {
        if (cleanInitialInviteCode.isNotBlank()) {
            mode.intValue = 1
            inviteCode.value = cleanInitialInviteCode
        }
    }

    // Runs once each time the screen enters composition. Activities and pending media are fetched
    // only when the server reports a family.
    LaunchedEffect(Unit) {
        currentProfile.value = AccountSession.profile(context)
        val isLoggedIn = currentProfile.value != null
        if (isLoggedIn) {
            busy.value = true
            // Overwrites the session-seeded group; a null result switches the screen to the
            // create/join view.
            group.value = client.fetchMyFamily()
            if (group.value != null) {
                activities.value = client.fetchActivities()
                pendingMedia.value = FamilyMediaSync.fetchPendingMedia(context)
            }
            busy.value = false
        }
    }

    // The profile is checked first, so a signed-out user never sees family content even if a
    // family is stored.
    FullPage(title = "가족 공동 관리", onDismiss = onDismiss) {
        // Login guard: shown when no account is signed in
        if (currentProfile.value == null) {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFE2E8E1))) {
                Column(
                    modifier = Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("🔐", fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("로그인이 필요합니다", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text("가족과 냉장고를 공동 관리하려면 먼저 Google, 네이버, 카카오 계정 중 하나로 로그인해 주세요.", color = muted, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
                    // The cleaned code is echoed back so the user knows it is still held; nothing
                    // in this view submits it.
                    if (inviteCode.value.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Surface(shape = RoundedCornerShape(10.dp), color = lime) {
                            Text("입력된 초대 코드 [${inviteCode.value}]는 로그인 후 바로 연결할 수 있어요.", color = green, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = onOpenAccountSettings,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("로그인 / 회원가입 열기 🔑")
                    }
                }
            }
        } else if (group.value == null) {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFE2E8E1))) {
                Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("👨‍👩‍👧‍👦", fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("가족과 냉장고를 100% 공동 관리하세요", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "가족이 연동되면 각자 등록한 제품이 하나로 합쳐져 실시간 동기화되며, 연동을 해제하면 본인이 등록한 제품만 내 보관함에 남습니다.",
                        color = muted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                    Spacer(Modifier.height(16.dp))

                    // Create / join mode tabs
                    PrimaryTabRow(
                        selectedTabIndex = mode.intValue,
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        containerColor = canvas,
                        contentColor = green
                    ) {
                        // Clearing message on a tab switch keeps an error from one action off the
                        // other tab.
                        Tab(selected = mode.intValue == 0, onClick = { mode.intValue = 0; message.value = null }, text = { Text("새 가족 만들기", fontWeight = if (mode.intValue == 0) FontWeight.Bold else FontWeight.Normal) })
                        Tab(selected = mode.intValue == 1, onClick = { mode.intValue = 1; message.value = null }, text = { Text("초대 코드로 참여", fontWeight = if (mode.intValue == 1) FontWeight.Bold else FontWeight.Normal) })
                    }

                    Spacer(Modifier.height(18.dp))

                    if (mode.intValue == 0) {
                        OutlinedTextField(
                            value = newFamilyName.value,
                            onValueChange = { newFamilyName.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("가족 그룹 이름") },
                            placeholder = { Text("예: 우리집 냉장고, 초코맘 보관함") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                        Spacer(Modifier.height(14.dp))
                        // Once createFamily succeeds, the family is saved to FamilySession before
                        // group.value changes. This keeps the stored session and the shown view in
                        // agreement. Activities are loaded only after the group exists. A failure
                        // message replaces the text shown below the form.
                        Button(
                            onClick = { scope.launch { message.value = null; try { busy.value = true; val nextGroup = client.createFamily(newFamilyName.value); FamilySession.saveFamily(context, nextGroup); group.value = nextGroup; activities.value = client.fetchActivities(); onFamilyChanged(); } catch (error: Throwable) { message.value = error.message } finally { busy.value = false } } },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            enabled = !busy.value && newFamilyName.value.isNotBlank(),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("가족 만들고 연결 완료 🚀")
                        }
                    } else {
                        OutlinedTextField(
                            value = inviteCode.value,
                            onValueChange = { inviteCode.value = extractInviteCodeFromInput(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("전달받은 초대 코드") },
                            placeholder = { Text("예: ABC123") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("💡 카카오톡이나 문자로 받은 초대 메시지나 링크를 그대로 붙여넣어도 초대 코드만 자동으로 입력됩니다.", modifier = Modifier.fillMaxWidth(), color = muted, fontSize = 11.sp)
                        Spacer(Modifier.height(14.dp))
                        // Mirrors the create flow with joinFamily. The enabled range of 6 to 10
                        // matches the lengths both regexes accept, so only a fallback result can
                        // fall outside it.
                        Button(
                            onClick = { scope.launch { message.value = null; try { busy.value = true; val nextGroup = client.joinFamily(inviteCode.value); FamilySession.saveFamily(context, nextGroup); group.value = nextGroup; activities.value = client.fetchActivities(); onFamilyChanged(); } catch (error: Throwable) { message.value = error.message } finally { busy.value = false } } },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            enabled = !busy.value && inviteCode.value.length in 6..10,
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("참여 코드 연결하기 🧩")
                        }
                    }
                    // Set only by a failed create or join; a throwable with a null message leaves
                    // nothing shown.
                    message.value?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, color = coral, fontSize = 12.sp)
                    }
                }
            }
        } else {
            // This branch is reached only when group.value is non-null.
            val acceptedGroup = group.value!!
            FamilyActiveDashboard(
                group = acceptedGroup,
                currentProfile = currentProfile.value,
                activities = activities.value,
                pendingMedia = pendingMedia.value,
                isCheckingMedia = isCheckingMedia.value,
                busy = busy.value,
                onOpenSyncModal = { showPhotoSyncModal.value = true },
                onRefreshPendingMedia = {
                    scope.launch {
                        // isCheckingMedia is a separate flag from busy, so the shared progress bar
                        // below stays hidden during a media check.
                        isCheckingMedia.value = true
                        pendingMedia.value = FamilyMediaSync.fetchPendingMedia(context)
                        isCheckingMedia.value = false
                    }
                },
                onRefreshGroup = {
                    scope.launch {
                        busy.value = true
                        // The group is reread from FamilySession whether or not fetchMyFamily threw.
                        // The dashboard therefore shows whatever the session holds, not a return
                        // value.
                        try { client.fetchMyFamily() } catch (e: Throwable) {}
                        // A null session value here sends the screen back to the create/join view.
                        group.value = FamilySession.getFamily(context)
                        busy.value = false
                    }
                },
                onEditNickname = { showEditNicknameDialog.value = true },
                onRequestLeave = { showLeaveConfirm.value = true }
            )
        }

        // Sits after the three-way branch, so the bar appears under whichever view is active.
        if (busy.value) {
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    // Leave confirmation dialog
    if (showLeaveConfirm.value) {
        // The confirm button closes this dialog before starting the coroutine, so the outcome can
        // only be reported through the toast or the view change.
        AlertDialog(
            onDismissRequest = { showLeaveConfirm.value = false },
            title = { Text("가족 연동 해제 확인 💔") },
            text = { Text("정말로 가족 그룹과의 연동을 해제하시겠습니까?\n\n해제하면 지금까지 가족들과 공유되고 흡수된 모든 냉장고 제품이 내 보관함에서 시스템적으로 전면 삭제됩니다.\n(가족을 종료해도 내가 직접 등록한 제품은 보관함에 안전하게 계속 유지됩니다.)") },
            confirmButton = {
                TextButton(onClick = {
                    showLeaveConfirm.value = false
                    scope.launch {
                        try {
                            busy.value = true
                            client.leaveFamily()
                            // The stored family is cleared before the state changes, so the
                            // no-family view and the session agree. If leaveFamily throws, both
                            // stay as they were and a toast says so, as the confirm dialog is
                            // already closed by then.
                            FamilySession.saveFamily(context, null)
                            group.value = null
                            onFamilyChanged()
                        } catch (error: Throwable) {
                            // Falls back to a fixed Korean message when the thrown error carries
                            // none.
                            Toast.makeText(context, error.message ?: "가족 연동 해제에 실패했습니다.", Toast.LENGTH_SHORT).show()
                        } finally {
                            busy.value = false
                        }
                    }
                }) {
                    Text("공동 관리 해제", color = Color(0xFFEF4444), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveConfirm.value = false }) {
                    Text("취소", color = muted)
                }
            }
        )
    }

    // Nickname edit dialog
    if (showEditNicknameDialog.value && currentProfile.value != null) {
        // Empty when the profile has no name, which keeps the save button disabled until something
        // is typed.
        val initialNickname = currentProfile.value?.name ?: ""
        // Keyed on the starting name and created inside this if, so closing the dialog drops any
        // unsaved edit and reopening starts from the profile's current name.
        val inputNickname = remember(initialNickname) { mutableStateOf(initialNickname) }
        AlertDialog(
            onDismissRequest = { if (!busy.value) showEditNicknameDialog.value = false },
            title = { Text("호칭 변경하기 💕") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("가족 구성원들에게 표시될 나의 호칭을 설정하세요.\n(예: 엄마, 아빠, 첫째, 둘째, 이모, 요리담당 등)", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                    // onValueChange keeps only the first 20 characters, so a longer paste is cut
                    // rather than rejected.
                    OutlinedTextField(
                        value = inputNickname.value,
                        onValueChange = { inputNickname.value = it.take(20) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("나의 가족용 호칭") },
                        placeholder = { Text("예: 첫째") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val newName = inputNickname.value.trim()
                        showEditNicknameDialog.value = false
                        scope.launch {
                            // The name goes to the server (PATCH /v1/account) and the family is
                            // reread, so the other members see the new name too.
                            changeFamilyName(context, newName, client, onFamilyChanged, busy, currentProfile, group)
                        }
                    },
                    enabled = !busy.value && inputNickname.value.trim().isNotBlank()
                ) {
                    Text("호칭 저장")
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditNicknameDialog.value = false }, enabled = !busy.value) {
                    Text("닫기", color = muted)
                }
            }
        )
    }

    // Bulk Family Media Sync Modal
    if (showPhotoSyncModal.value) {
        // The modal can be dismissed only while no sync is running, so the progress counters and
        // the pending list stay consistent until the run ends.
        BulkFamilyPhotoSyncDialog(
            pendingMedia = pendingMedia.value,
            isSyncingAllMedia = isSyncingAllMedia.value,
            syncProgressCurrent = syncProgressCurrent.intValue,
            syncProgressTotal = syncProgressTotal.intValue,
            onDismiss = { if (!isSyncingAllMedia.value) showPhotoSyncModal.value = false },
            onSyncAll = {
                scope.launch {
                    isSyncingAllMedia.value = true
                    syncProgressCurrent.intValue = 0
                    // Seeded from the current list size so the dialog has a total before the first
                    // progress callback arrives.
                    syncProgressTotal.intValue = pendingMedia.value.size
                    // The callback overwrites both counters with the values the sync reports,
                    // which may differ from the list size taken just above.
                    val success = FamilyMediaSync.syncAllPendingMedia(context) { current, total ->
                        syncProgressCurrent.intValue = current
                        syncProgressTotal.intValue = total
                    }
                    // The returned value is compared with zero: any positive result clears the
                    // list, closes the modal and reports a family change. Zero leaves both as they
                    // were, so the user can retry or close.
                    if (success > 0) {
                        pendingMedia.value = emptyList()
                        showPhotoSyncModal.value = false
                        onFamilyChanged()
                    }
                    // Cleared after either outcome, which lets onDismiss close the modal again.
                    isSyncingAllMedia.value = false
                }
            }
        )
    }
}
