package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val usageGuidePages = listOf(
    "📊 대시보드" to "기한이 다가오는 제품과 가족 보관함, 소비 리포트를 한눈에 봐요.",
    "📦 보관함" to "등록 버튼으로 앞면과 기한 사진을 찍으면 AI가 제품명과 기한을 읽어 보관함에 담아요.",
    "📅 기한 달력" to "달력에서 날짜별로 기한이 도래하는 제품을 확인하고, 좌우로 밀어 달을 바꿔요.",
    "⚙️ 설정" to "알림 시각과 며칠 전에 알릴지 정하고, 계정·가족 공유·백업을 관리해요.",
)

// Usage guide shown after the first onboarding (firstRun) or on request, one page per tab.
@Composable
fun AppUsageGuideDialog(initialPage: Int, firstRun: Boolean, onDismiss: () -> Unit) {
    var page by rememberSaveable { mutableIntStateOf(initialPage.coerceIn(0, usageGuidePages.lastIndex)) }
    val (title, body) = usageGuidePages[page]
    val last = page == usageGuidePages.lastIndex
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (firstRun) "기한톡 사용 가이드" else "사용 가이드", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(body, color = muted, fontSize = 14.sp)
                Text("${page + 1} / ${usageGuidePages.size}", color = green, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = { if (last) onDismiss() else page++ }) { Text(if (last) "시작하기" else "다음") }
        },
        dismissButton = {
            if (!last) TextButton(onClick = onDismiss) { Text("건너뛰기") }
        },
    )
}
