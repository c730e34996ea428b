/*
 * Checks the two top banners of the root screen. The offline banner appears when the network
 * callbacks report a lost network. The session banner appears when the server rejects the session
 * with 401. The account signs in against one BackendStandIn, which is then closed. The app is
 * launched against a second server that never issued that session.
 */
package com.brirevel.app

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootBannersTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun offlineBannerWhenTheNetworkDropsAndSessionBannerWhenTheServerAnswers401() {
        BackendStandIn().use { first ->
            RootDevice.prepare(first)
            ProductTestDevice.signIn(RootDevice.app, first)
        }
        // A server that has never seen this session answers 401.
        BackendStandIn().use { other ->
            other.pointAppAt(RootDevice.app)
            RootDevice.launch(compose)
            compose.onNodeWithText("⚡", substring = true).assertDoesNotExist()

            val cm = RootDevice.app.getSystemService(ConnectivityManager::class.java)!!
            // Calls onLost with the active network on every registered network callback, which is
            // what brings up the offline banner.
            shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
            compose.onNodeWithText("⚡ 오프라인 상태", substring = true).assertExists()

            // The session banner depends on a server reply, so it is awaited for up to 15 seconds
            // rather than asserted at once.
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("🔐 로그인 세션이 만료되어 동기화가 일시 중지됐어요")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
