/*
 * Launches the app with default settings and checks that the splash leads to the dashboard. It
 * checks for a single banner ad and navigation across the four tabs. It then checks back handling:
 * from another tab back returns to the dashboard, the first back there keeps the activity, and the
 * second finishes it.
 */
package com.brirevel.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootStartTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun splashThenFourTabsBackReturnsToTheDashboardAndTwiceExits() {
        RootDevice.prepare()
        val activity = RootDevice.launch(compose).get()
        compose.onNodeWithText("EXPIRY DASHBOARD").assertExists()
        // One banner ad, shown with the bottom bar.
        fun banners(view: View): Int = (if (view is AdView) 1 else 0) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).sumOf { banners(group.getChildAt(it)) } } ?: 0)
        assertEquals(1, banners(activity.window.decorView))
        compose.onNodeWithText("설정").performClick()
        compose.onNodeWithText("SETTINGS").assertExists()
        compose.onNodeWithText("보관함").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("기한 달력").performClick()
        compose.onNodeWithText("YOUR TIMELINE").assertExists()

        // From the calendar tab, back lands on the dashboard rather than on the previous tab.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("EXPIRY DASHBOARD").assertExists()
        // The first back on the dashboard must not finish the activity; only a second one does.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
