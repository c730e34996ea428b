/*
 * Walks the dashboard, calendar and settings tabs of the launched app on a fixed 411 by 891 dp
 * screen. It checks what each tab shows and that each settings entry opens its sheet or page. The
 * three seeded products are placed around the dashboard's lead-day window and the current month.
 * Every opened sheet is closed with back before the next check.
 */
package com.brirevel.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RootScreensTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun dashboardCalendarAndSettingsShowTheirContentAndOpenTheirSheets() = BackendStandIn().use { server ->
        RootDevice.prepare(server)
        ProductTestDevice.signIn(RootDevice.app, server)
        val today = LocalDate.now()
        // Takes the first of the month, but on the 1st itself takes the 2nd, so the tapped day
        // number is never today's.
        val firstDay = if (today.dayOfMonth == 1) today.plusDays(1) else today.withDayOfMonth(1)
        RootDevice.seed(
            Product(name = "테스트두부", expiry = today.plusDays(9)),
            Product(name = "테스트김치", expiry = firstDay),
            Product(name = "테스트우유", expiry = today.plusDays(1)),
        )
        RootDevice.launch(compose)

        // Dashboard: only what expires within the lead days (3), and the report sheet.
        compose.onNodeWithText("🥗 테스트우유").assertExists()
        // Tofu expires in 9 days, outside the 3-day window, so it must be absent while milk at 1
        // day is shown.
        compose.onNodeWithText("🥗 테스트두부").assertDoesNotExist()
        compose.onNodeWithText("📊 소비 리포트 보기").performClick()
        compose.onNodeWithText("소비 리포트").assertExists()
        RootDevice.backOnDialog()

        // Calendar: a product on its day, and a swipe to the next month.
        compose.onNodeWithText("기한 달력").performClick()
        // onNodeWithText needs exactly one match, so the day number must appear only once on
        // screen.
        compose.onNodeWithText("${firstDay.dayOfMonth}").performClick()
        compose.onNodeWithText("🥗 테스트김치").assertExists()
        compose.onNodeWithTag("calendar_grid").performTouchInput { swipeLeft() }
        val next = YearMonth.now().plusMonths(1)
        // After the swipe the header must name the next month by year and month.
        compose.onNodeWithText("${next.year}년 ${next.monthValue}월").assertExists()

        // Settings: each entry opens its sheet or page.
        compose.onNodeWithText("설정").performClick()
        listOf(
            "알림 설정" to "📅 며칠 전부터 알릴까요?",
            "휴지통" to "휴지통이 비어 있어요.",
            "데이터 초기화 · 백업 복구" to "보관함 전체 초기화",
            "계정" to "내 계정",
            "가족 공유" to "가족 공동 관리",
            "자주 묻는 질문 · 문의하기" to "1:1 문의하기",
        ).forEach { (entry, shown) ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(entry))
            // Each entry is first scrolled into view, since it may lie below the screen. Each
            // sheet is closed and the UI left idle before the next entry.
            compose.onNodeWithText(entry).performClick()
            compose.onNodeWithText(shown).assertExists()
            RootDevice.backOnDialog()
            compose.waitForIdle()
        }
    }
}
