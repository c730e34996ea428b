/*
 * Opens the notification settings sheet on its own, picks the evening hour and a five-day lead,
 * and checks three effects. These are the two values stored in the settings preferences, the
 * initial delay of the unique "expiry-reminders" work, and the test button posting one
 * notification. WorkManager is set up by hand with a single-thread executor when nothing earlier
 * in the JVM has set it up.
 */
package com.brirevel.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DialogNotificationSettingsTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun sheetSetsTheLeadDaysAndTheReminderHourThatRemindersRead() {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        // A plain var, not Compose state, so onDismiss setting it to false does not by itself
        // remove the sheet from the composition.
        var open = true
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { if (open) NotificationSettingsSheet(onDismiss = { open = false }) }

        compose.onNodeWithText("🕒 알림 받을 시각 선택").assertExists()
        compose.onNodeWithText("저녁 6시").performClick()
        compose.onNodeWithText("D-5").also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()

        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The defaults 9 and 3 given to getInt come back only if nothing was stored, and then the
        // check against 18 to 5 fails.
        assertEquals(18 to 5, prefs.getInt("reminderHour", 9) to prefs.getInt("leadDays", 3))
        // The daily reminder was rescheduled for the next 18:00.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("expiry-reminders").get().single()
        // The next 18:00 is today's if it is still ahead, otherwise tomorrow's; for example, at
        // 19:30 it is 18:00 the next day, a delay of 22.5 hours.
        val next = java.time.ZonedDateTime.now().let { now ->
            now.withHour(18).withMinute(0).withSecond(0).withNano(0).let { if (it.isAfter(now)) it else it.plusDays(1) }
        }
        val expected = java.time.Duration.between(java.time.ZonedDateTime.now(), next).toMillis()
        // Two minutes of slack covers the time between scheduling the work and this check.
        assertTrue("delay ${work.initialDelayMillis} vs $expected", kotlin.math.abs(work.initialDelayMillis - expected) < 120_000)

        // The test button posts the reminder at once.
        compose.onNodeWithText("🔔 테스트 알림").also { runCatching { it.performScrollTo() } }.performClick()
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
