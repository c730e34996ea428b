/*
 * Checks under Robolectric that the banner and native ad composables put real ad views into the
 * activity's view tree, and that the banner's views are emptied once it leaves composition. Each
 * test composes into a plain ComponentActivity. It then polls the decor view with
 * AccountUiSteps.until, which advances the held compose clock and runs the main looper, until the
 * expected ad view appears or vanishes. The assertions compare the visible TextView texts
 * collected from that view tree.
 */
package com.brirevel.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.test.espresso.IdlingPolicies
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountUiAdsTest {
    /**
     * Order 0 makes this rule wrap the compose rule: it is applied before the compose rule and
     * finishes after it.
     */
    @get:Rule(order = 0) val reset = ComposeTestReset()
    /**
     * With a StandardTestDispatcher as effect context, effects are queued rather than run at once,
     * so they run only when a step advances the clock.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * Depth-first list of this view and every descendant, the view itself first; a view that is
     * not a group yields just itself.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Only visible TextViews count, so text views that are GONE or INVISIBLE drop out of the
     * compared lists.
     */
    private fun View.texts() = all().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    private lateinit var activity: ComponentActivity

    @Before
    fun prepare() {
        // Same held-clock set-up as AccountUiSteps.prepare, without AccountTestDevice.prepare,
        // since no backend is involved here.
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        compose.mainClock.autoAdvance = false
        AccountUiSteps.mainOnTheMainLooper()
        // setup() takes the activity through create, start and resume, so setContent attaches to a
        // resumed window.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @Test
    fun bannerAndNativeCardShowTheirAds() {
        activity.setContent { Column { BannerAdView(); NativeAdCard(slotKey = "dashboard") } }
        val root = activity.window.decorView
        // Only the native view is waited for; single() below then fails if the banner's AdView is
        // missing or appears more than once.
        AccountUiSteps.until(compose, 5_000) { root.all().any { it is NativeAdView } }

        assertEquals(listOf("Test Ad"), root.all().filterIsInstance<AdView>().single().texts())
        // The order follows the depth-first walk inside the native ad view, so moving a text in
        // its layout changes this list.
        assertEquals(listOf("AD", "Test Ad: 기한톡", "This is a test native ad.", "Open"), root.all().filterIsInstance<NativeAdView>().single().texts())
    }

    @Test
    fun bannerLeavingTheScreenIsDestroyed() {
        // Compose state read inside setContent, so setting it to false recomposes and drops
        // BannerAdView.
        val shown = mutableStateOf(true)
        activity.setContent { if (shown.value) BannerAdView() }
        val root = activity.window.decorView
        AccountUiSteps.until(compose, 5_000) { root.all().any { it is AdView } }
        // The banner view is kept so its texts can still be read after it leaves the tree.
        val banner = root.all().filterIsInstance<AdView>().single()
        assertEquals(listOf("Test Ad"), banner.texts())

        // Another screen replaces the banner: its ad is released, not left loading off screen.
        shown.value = false
        AccountUiSteps.until(compose, 5_000) { root.all().none { it is AdView } }
        // The detached banner keeps no visible TextView, which shows its ad content was torn down.
        assertEquals(emptyList<String>(), banner.texts())
    }
}
