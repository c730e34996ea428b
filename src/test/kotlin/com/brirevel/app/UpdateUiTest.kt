/*
 * Checks the update dialog that AppUpdateController shows against a BackendStandIn whose config
 * sets the minimum and latest version codes. Before each test the compose clock is stopped from
 * advancing on its own, and AccountUiSteps.mainOnTheMainLooper is applied. The AccountUiSteps
 * helpers then drive and poll the UI. Below the minimum the dialog is forced and survives back; a
 * newer optional version can be put off with its later button.
 */
package com.brirevel.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateUiTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun timeout() {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        // The rule no longer advances frames by itself; waiting is left to AccountUiSteps.until.
        compose.mainClock.autoAdvance = false
        AccountUiSteps.mainOnTheMainLooper()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Starts the app's update check against a server whose policy has these version codes. */
    private fun <T> withPolicy(minVersionCode: Int, latestVersionCode: Int, block: () -> T): T {
        // Reads the server config and overrides only the two version codes. The result goes to a
        // temp file deleted when the JVM exits.
        val config = JSONObject(File("stubs/server/config.json").readText())
            .put("minVersionCode", minVersionCode).put("latestVersionCode", latestVersionCode)
        val file = File.createTempFile("config", ".json").apply { writeText(config.toString()); deleteOnExit() }
        return BackendStandIn(file).use { server ->
            server.pointAppAt(context)
            // The controller registers its Play result launcher, so it is made while the activity is created.
            val launch = Robolectric.buildActivity(ComponentActivity::class.java).create()
            // The dialog host observes the controller, so setContent is called before start and
            // resume.
            val controller = AppUpdateController(launch.get()).also { c -> launch.get().setContent { AppUpdateDialogHost(c) } }
            launch.start().resume().visible()
            // The check starts only once the activity is visible, and the block then polls for the
            // dialog it produces.
            controller.onStartCheck()
            block()
        }
    }

    @Test
    fun serverPolicyBelowMinimumForcesAnUndismissableUpdate() = withPolicy(minVersionCode = 15, latestVersionCode = 15) {
        AccountUiSteps.until(compose, 20_000) { shown("필수 업데이트가 필요해요") }
        // Back on the dialog's own window.
        ShadowDialog.getLatestDialog().onBackPressed()
        AccountUiSteps.until(compose) { true }
        // After one more frame the forced dialog is still shown and has no later button.
        check(shown("필수 업데이트가 필요해요") && !shown("나중에"))
    }

    @Test
    fun newerVersionOffersAnOptionalUpdate() = withPolicy(minVersionCode = 1, latestVersionCode = 20) {
        AccountUiSteps.until(compose, 20_000) { shown("새 버전이 출시되었어요") }
        // Dismissing the optional dialog with its later button must remove it within 5 seconds.
        AccountUiSteps.click(compose, "나중에")
        AccountUiSteps.until(compose, 5_000) { !shown("새 버전이 출시되었어요") }
    }
}
