/*
 * Shows a bottom sheet whose choices are written to the `settings` preferences at once with
 * apply(). Picking an hour also calls Reminders.schedule, while a lead-day change is only saved.
 * Local state starts from the stored values and is updated along with them, so the selection marks
 * follow taps without reading the preferences again. A permission button appears while
 * notifications are not allowed. Test buttons and a shortcut to the system notification page
 * follow.
 */
package com.brirevel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Each hour is a 0–23 clock hour and is stored as reminderHour. A slot is marked only when the
 * stored hour equals one of these five, so a stored 8 would mark none.
 */
private val reminderTimeSlots = listOf(
    ReminderTimeSlot(7, "🌅", "아침 7시", "출근·등교 전에 확인"),
    ReminderTimeSlot(9, "☀️", "오전 9시", "하루를 시작하며 확인"),
    ReminderTimeSlot(12, "🍱", "낮 12시", "점심 메뉴 고를 때 확인"),
    ReminderTimeSlot(18, "🌇", "저녁 6시", "장보기·저녁 준비 전에 확인"),
    ReminderTimeSlot(21, "🌙", "밤 9시", "내일 먹을 것을 미리 확인"),
)

/**
 * The reminder settings that [Reminders] and [ExpiryWorker] read from the `settings` preferences:
 * how many days ahead to warn (`leadDays`) and the hour of the daily reminder (`reminderHour`),
 * with a test post of the reminder (and of the family notification while in a family).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSettingsSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val texts = NotificationSettingsSheetSlots
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // Defaults of 9 and 3 apply when the keys were never written. They match the 9 o'clock slot
    // and the D-3 chip.
    var hour by remember { mutableIntStateOf(prefs.getInt("reminderHour", 9)) }
    var leadDays by remember { mutableIntStateOf(prefs.getInt("leadDays", 3)) }
    // Family membership is read once when the sheet opens. Joining or leaving while it is open
    // does not change the family test button.
    val inFamily = remember { FamilySession.getFamily(context) != null }
    // Before Android 13 notifications need no runtime permission, so granted() is always true
    // there and the permission button never shows.
    fun granted() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    var permitted by remember { mutableStateOf(granted()) }
    // After the permission dialog closes, the grant is checked again with the same rule instead of
    // using the callback's boolean.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permitted = granted() }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = canvas) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!permitted) {
                Button(
                    onClick = { permission.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = green),
                    content = texts.enablePermissionButtonLabel,
                )
            }
            texts.reminderTimeTitle()
            // Tapping a slot saves the hour and reschedules at once. Tapping the slot that is
            // already selected reschedules with the same hour.
            reminderTimeSlots.forEach { slot ->
                Surface(
                    onClick = {
                        hour = slot.hour
                        prefs.edit().putInt("reminderHour", slot.hour).apply()
                        Reminders.schedule(context)
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = if (hour == slot.hour) lime else Color.White,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(slot.emoji, fontSize = 20.sp)
                        Column(Modifier.weight(1f)) {
                            Text(slot.label, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(slot.contextHint, color = muted, fontSize = 12.sp)
                        }
                        if (hour == slot.hour) Text("✓", color = green, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Text("📅 며칠 전부터 알릴까요?", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only these five lead days are offered. Unlike the hour, changing the lead days
                // does not call Reminders.schedule.
                listOf(1, 2, 3, 5, 7).forEach { days ->
                    FilterChip(leadDays == days, {
                        leadDays = days
                        prefs.edit().putInt("leadDays", days).apply()
                    }, { Text("D-$days") })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The reminder test is always shown. The family test appears only when the sheet
                // opened while in a family.
                OutlinedButton(onClick = { Reminders.sendTestNotification(context) }) { Text("🔔 테스트 알림", color = green) }
                if (inFamily) {
                    OutlinedButton(onClick = { FamilyNotificationManager.sendTestNotification(context) }) { Text("👪 가족 알림 테스트", color = green) }
                }
            }
            // ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE opens this app's
            // notification page. FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an
            // Activity.
            Surface(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                modifier = Modifier.fillMaxWidth(),
                content = texts.systemSettingsRow,
            )
            // Close calls onDismiss, just like dragging the sheet away. Nothing is left to save,
            // because each choice was stored when tapped.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = texts.closeButtonLabel)
        }
    }
}
