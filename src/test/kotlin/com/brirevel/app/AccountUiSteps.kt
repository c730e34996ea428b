package com.brirevel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.test.setMain
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.robolectric.Shadows.shadowOf

/**
 * Drives the account/family/support screens with the test clock held (autoAdvance off, a standard
 * test dispatcher): each step advances the clock, which runs the screens' coroutines on the main
 * thread as on a device, and runs the main looper.
 */
object AccountUiSteps {
    /** The clock held, Dispatchers.Main on the main looper, and the device the account code needs, pointed at [server]. */
    fun prepare(compose: ComposeTestRule, context: Context, server: BackendStandIn) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        compose.mainClock.autoAdvance = false
        mainOnTheMainLooper()
        AccountTestDevice.prepare(context, server)
    }

    /** Code that asks for Dispatchers.Main runs on the main looper, as on a device (the test environment swaps it). */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun mainOnTheMainLooper() = Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())

    fun until(compose: ComposeTestRule, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Clicks the enabled node with this text once it is there (screens disable buttons while they load). */
    fun click(compose: ComposeTestRule, text: String) {
        val node = hasText(text) and isEnabled()
        until(compose) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // The click action itself, wherever the node sits in a scrolled page.
        compose.onNode(node).performSemanticsAction(SemanticsActions.OnClick)
        until(compose) { true }
    }
}
