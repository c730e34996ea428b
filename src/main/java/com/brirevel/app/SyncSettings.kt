/*
 * Renders a settings card with a sync switch, an explanatory paragraph and a live sync-status
 * line. The switch is controlled: its checked state comes from enabled, taps go straight to
 * onChange, and it is disabled while busy. The status text is read from the account's sync
 * preferences and kept current by a change listener registered in a DisposableEffect. That
 * listener is removed when prefs changes or the card leaves composition. Family membership is
 * re-checked whenever status changes, and it picks which explanation is shown.
 */
package com.brirevel.app

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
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

@Composable
fun SyncSettings(enabled: Boolean, onChange: (Boolean) -> Unit, busy: Boolean) {
    val context = LocalContext.current
    val accountScope = AccountSession.scope(context)
    // Re-fetched only when accountScope changes, so the listener effect below restarts only then.
    val prefs = remember(accountScope) { AccountSession.syncPrefs(context) }
    // Seeds status from the stored "syncStatus" value. A missing or null value becomes an empty
    // string, which hides the status chip below.
    var status by remember(prefs) { mutableStateOf(prefs.getString("syncStatus", "") ?: "") }
    // Keyed on status, so each status update re-queries FamilySession. A non-null family selects
    // the family-sharing explanation text.
    val inFamily = remember(context, status) { FamilySession.getFamily(context) != null }
    DisposableEffect(prefs) {
        // Only changes to the "syncStatus" key are handled. Writing status triggers recomposition
        // of this card.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            if (k == "syncStatus") status = prefs.getString(k, "") ?: ""
        }
        prefs.registerOnSharedPreferenceChangeListener(l)
        // Unregistering on dispose stops a replaced prefs object, or a card that has left
        // composition, from still writing status.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(l) }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE2EBE0)),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the title column the leftover width, so the Switch keeps its
                // own size at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("제품 정보 서버 동기화", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = ink)
                    Spacer(Modifier.height(3.dp))
                    Text("등록·수정 시 및 매일 자정 자동 동기화", fontSize = 12.sp, color = muted)
                }
                // Because checked is bound to enabled, the switch visibly flips only after the
                // caller passes a new enabled value.
                Switch(
                    checked = enabled,
                    onCheckedChange = onChange,
                    enabled = !busy,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = green),
                )
            }
            Text(
                text = if (inFamily)
                    "품목·기한 정보는 가족 간 실시간 공동 동기화되며, 실물 사진은 암호화 임시 릴레이를 통해 가족 기기로만 전달된 뒤 서버에서 자동 삭제(0MB 유지)됩니다."
                else
                    "개인 보관함은 제품명, 소비기한, 수량 등 텍스트 정보가 가벼운 암호화 백업(약 20KB 미만)되며, 가족 냉장고 연동 시에는 실물 사진도 가족 기기 간 실시간 공유할 수 있습니다.",
                fontSize = 12.sp, color = muted, lineHeight = 17.sp,
            )
            // isNotBlank also hides whitespace-only status values, not just the empty default.
            if (status.isNotBlank()) {
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFF6F8F5)) {
                    Text("동기화 상태: $status", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), fontSize = 12.sp, color = ink, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
