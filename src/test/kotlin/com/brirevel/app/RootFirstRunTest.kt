/*
 * Follows a first launch with the welcome flag left unset. The onboarding screen is skipped, the
 * usage guide is paged through three times and closed with its start button. Only then is
 * welcome_shown stored as true in the settings preferences.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootFirstRunTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun firstRunShowsOnboardingThenTheUsageGuide() {
        RootDevice.prepare(welcomed = false)
        RootDevice.launch(compose)
        compose.onNodeWithText("기한톡에 오신 것을 환영해요!").assertExists()
        compose.onNodeWithText("건너뛰고 둘러보기").performClick()

        compose.onNodeWithText("기한톡 사용 가이드").assertExists()
        // Three taps on the next button reach the guide's last page, where the start button
        // appears.
        repeat(3) { compose.onNodeWithText("다음").performClick() }
        compose.onNodeWithText("시작하기").performClick()
        compose.onNodeWithText("기한톡 사용 가이드").assertDoesNotExist()
        assertTrue(RootDevice.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("welcome_shown", false))
    }
}
