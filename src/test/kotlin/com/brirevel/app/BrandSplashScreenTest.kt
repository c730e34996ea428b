package com.brirevel.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Checks the splash on a manually stepped clock. After 800 ms the logo and caption are shown and
 * onFinished has not run; after another 2,000 ms it has run exactly once.
 */
@RunWith(RobolectricTestRunner::class)
class BrandSplashScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun splashShowsTheBrandThenHandsOver() {
        var finished = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { BrandSplashScreen(onFinished = { finished++ }) }

        // With autoAdvance off the test sets time exactly; otherwise idling would move the clock
        // on by itself.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(800)
        compose.onNodeWithContentDescription("기한톡 로고").assertIsDisplayed()
        compose.onNodeWithText("신선 보관 엔진 준비 중").assertIsDisplayed()
        assertEquals(0, finished)

        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        // Exactly once: a second call would make this 2.
        assertEquals(1, finished)
    }
}
