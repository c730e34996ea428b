/*
 * Renders the settings tab as one lazy list of titled sections built from SettingsSection and
 * SettingsRow. Sheets, dialogs and the account page are composed after the list and show while
 * their flags are set. Row taps only flip those flags or call the callbacks passed in. The
 * reminder chips write leadDays to the "settings" preferences and reschedule reminders, and the
 * cache row launches a cleanup on the screen's coroutine scope. The data reset dialog and the
 * account page report changes back through vm.refresh().
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale

// Settings tab: reminder lead days, notifications, trash, account, family, sync, support, data
// reset/archive and the temporary cache. Each entry opens its sheet or page.
@Composable
fun SettingsScreen(
    vm: AppViewModel,
    leadDays: Int,
    family: FamilyGroup?,
    onOpenFamily: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onOpenTrash: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences are looked up once while the screen stays in composition. The
    // chips write to it, but the screen never reads it back.
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // The four sheet and page flags use rememberSaveable, so an open sheet survives rotation. The
    // cache states below use plain remember and fall back to 0, false and an empty message.
    var notificationSheet by rememberSaveable { mutableStateOf(false) }
    var accountPage by rememberSaveable { mutableStateOf(false) }
    var supportSheet by rememberSaveable { mutableStateOf(false) }
    var dataReset by rememberSaveable { mutableStateOf(false) }
    val tempCacheBytes = remember { mutableLongStateOf(0L) }
    val cleaning = remember { mutableStateOf(false) }
    val cleanResultMessage = remember { mutableStateOf("") }
    // Keyed on Unit, so the size is measured once each time the screen enters composition,
    // including after rotation, because that state is not saved. The row shows 0 KB until the
    // measurement lands.
    LaunchedEffect(Unit) { tempCacheBytes.longValue = tempCacheSize(context) }
    // Read on every recomposition rather than remembered, so the account row and the sync section
    // follow the current session.
    val profile = AccountSession.profile(context)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item { PageHeading("SETTINGS", "설정", "알림, 계정, 가족과 데이터를 관리해요.") }
        item {
            SettingsSection("리마인더") {
                Text("기한 며칠 전부터 알려드릴까요?", color = muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only these four lead times are offered. The highlighted chip follows the
                    // leadDays parameter, not the preference, so it moves only once the caller
                    // passes the new value. apply() updates the in-memory preferences at once and
                    // writes to disk in the background.
                    listOf(1, 3, 7, 14).forEach { days ->
                        FilterChip(
                            selected = leadDays == days,
                            onClick = {
                                prefs.edit().putInt("leadDays", days).apply()
                                Reminders.schedule(context)
                            },
                            label = { Text("D-$days") },
                        )
                    }
                }
            }
        }
        item {
            SettingsSection("알림") {
                SettingsRow("알림 설정", "알림 시각과 테스트 알림") { notificationSheet = true }
                SettingsRow("알림 권한 허용", "기한 알림을 받으려면 권한이 필요해요", onRequestNotificationPermission)
            }
        }
        item {
            SettingsSection("보관함") {
                SettingsRow("휴지통", "삭제한 제품 복원 또는 영구 삭제", onOpenTrash)
                SettingsRow("데이터 초기화 · 백업 복구", "보관함 비우기와 이전 백업 되살리기") { dataReset = true }
            }
        }
        item {
            SettingsSection("계정 · 가족") {
                // With no profile the row becomes a sign-in prompt. Either way, tapping it opens
                // the account page.
                SettingsRow("계정", profile?.let { "${it.name} (${it.email})" } ?: "로그인하고 동기화하기") { accountPage = true }
                SettingsRow("가족 공유", family?.let { "${it.name} · ${it.members.size}명" } ?: "가족과 보관함 함께 쓰기", onOpenFamily)
                // The sync controls appear only while signed in.
                if (profile != null) AccountSyncSection(busy = vm.busy)
            }
        }
        item {
            SettingsSection("지원") {
                SettingsRow("자주 묻는 질문 · 문의하기", "궁금한 점을 찾아보거나 문의를 남겨요") { supportSheet = true }
            }
        }
        item {
            SettingsSection("저장 공간") {
                val bytes = tempCacheBytes.longValue
                // At 1 MiB and above the size shows in MB with one decimal, e.g. 1,572,864 bytes
                // gives 1.5 MB. Below that, KB is truncated, e.g. 900,000 bytes gives 878 KB and 0
                // bytes gives 0 KB.
                val sizeText = if (bytes >= 1024 * 1024) "%.1f MB".format(Locale.KOREA, bytes / (1024.0 * 1024.0)) else "${bytes / 1024} KB"
                SettingsRow("임시 캐시 정리", "임시 촬영 캐시 $sizeText") {
                    // The flag is set before launching, so repeated taps while a cleanup runs
                    // start nothing new.
                    if (!cleaning.value) {
                        cleaning.value = true
                        // The states are handed over to cleanTempCache. The coroutine uses the
                        // composition's scope, so it is cancelled if the screen leaves
                        // composition.
                        scope.launch { cleanTempCache(context, null, tempCacheBytes, cleaning, cleanResultMessage) }
                    }
                }
                // The message line appears only when cleanResultMessage is not blank.
                if (cleanResultMessage.value.isNotBlank()) Text(cleanResultMessage.value, color = green, fontSize = 12.sp)
            }
        }
    }

    if (notificationSheet) NotificationSettingsSheet(onDismiss = { notificationSheet = false })
    if (supportSheet) FaqAndInquirySheet(accountProfile = profile, onDismiss = { supportSheet = false })
    if (dataReset) {
        // Both reset and restore close the dialog first and then refresh the view model.
        DataResetAndArchiveDialog(
            onDismiss = { dataReset = false },
            onResetComplete = { dataReset = false; vm.refresh() },
            onRestoreComplete = { dataReset = false; vm.refresh() },
        )
    }
    if (accountPage) AccountSettings(onDismiss = { accountPage = false }, onChanged = { vm.refresh() })
}

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        content()
        // Every section ends with its own divider, the last one included.
        HorizontalDivider(color = line)
    }
}

@Composable
private fun SettingsRow(title: String, subtitle: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the 10dp vertical padding is part of the touch
    // target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the leftover width, which pins the arrow to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = muted, fontSize = 12.sp)
        }
        Text("›", color = muted, fontSize = 18.sp)
    }
}
