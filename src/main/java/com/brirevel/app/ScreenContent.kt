/*
 * Holds ready-made Compose content for the calendar screen as lambda values that callers pass into
 * slots such as button, chip or list-item content. Each value is a stored val, so every use draws
 * the same lambda instance. The values keep no state and need no call order, and most take their
 * tints from the shared green, ink and coral values. The receiver types differ, so some values can
 * only be invoked inside a Row or a lazy list item.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ScreenContent {
    object Calendar {
        /**
         * The icon sets contentDescription to null, so screen readers skip it and any label must
         * come from the surrounding control; the Box centers the 24dp icon within whatever size
         * the caller gives it.
         */
        internal val calendarIcon: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(imageVector = Icons.Outlined.CalendarMonth, contentDescription = null, modifier = Modifier.size(24.dp), tint = green) } }
        internal val backToThisMonthLabel: @Composable () -> Unit = { Row(modifier = Modifier.padding(horizontal = 9.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Outlined.Today, contentDescription = null, modifier = Modifier.size(14.dp), tint = green); Text(text = "이번 달로", color = green, fontSize = 11.5.sp, fontWeight = FontWeight.Bold) } }
        /**
         * softWrap = false keeps the label on one line, so a narrow chip clips the text instead of
         * growing taller.
         */
        internal val wholeMonthChipLabel: @Composable () -> Unit = { Row(modifier = Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.AutoMirrored.Outlined.List, contentDescription = null, modifier = Modifier.size(14.dp), tint = green); Text(text = "이달 전체 보기", color = green, fontSize = 11.sp, fontWeight = FontWeight.Bold, softWrap = false) } }
        /**
         * This is a white-on-color variant with the shorter text "이달 전체", suited to a filled chip
         * where the green label above would not show.
         */
        internal val wholeMonthChipLabelWhite: @Composable () -> Unit = { Row(modifier = Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.AutoMirrored.Outlined.List, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White); Text(text = "이달 전체", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, softWrap = false) } }
        internal val checkButtonLabel: @Composable () -> Unit = { Text(text = "확인하기 →", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.Bold) }
        /**
         * Unlike the decorative icons, the previous and next chevrons carry content descriptions
         * because they are likely the only content of their buttons.
         */
        internal val previousMonthIcon: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(imageVector = Icons.Outlined.ChevronLeft, contentDescription = "이전 달", modifier = Modifier.size(20.dp), tint = ink) } }
        internal val thisMonthBadge: @Composable () -> Unit = { Text(text = "이번 달", modifier = Modifier.padding(horizontal = 6.5.dp, vertical = 2.dp), color = green, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        internal val nextMonthIcon: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(imageVector = Icons.Outlined.ChevronRight, contentDescription = "다음 달", modifier = Modifier.size(20.dp), tint = ink) } }
        /**
         * Each of the seven labels takes weight(1f), giving equal-width columns across the full
         * width. The order starts on Monday, so any day grid drawn beneath it must use
         * Monday-first columns to line up.
         */
        internal val weekdayHeader: @Composable () -> Unit = {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Weekdays use ink, Saturday uses its own hex color and Sunday uses coral; every
                // color is drawn at 0.78 alpha to soften it.
                listOf(
                    "월" to ink,
                    "화" to ink,
                    "수" to ink,
                    "목" to ink,
                    "금" to ink,
                    "토" to Color(0xFF1B6FA8),
                    "일" to coral
                ).forEach { (label, color) ->
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = color.copy(alpha = 0.78f),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        /**
         * The RowScope receiver means this can only be invoked inside a Row, such as a button's
         * content slot.
         */
        internal val showWholeMonthLabel: @Composable RowScope.() -> Unit = { Text(text = "이달 전체 보기", color = green, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        /**
         * The LazyItemScope receiver lets this be passed directly as a lazy list item, so the
         * heading scrolls with the list content.
         */
        internal val pageHeading: @Composable LazyItemScope.() -> Unit = { PageHeading("YOUR TIMELINE", "기한 달력", "달력과 월간 현황으로 소비 일정을 한눈에 챙겨요.") }
    }
}
