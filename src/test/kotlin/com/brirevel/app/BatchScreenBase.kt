package com.brirevel.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The batch flow as AppDialogHost opens it; each job is its own class (own JVM), one test each. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
abstract class BatchScreenBase {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var screen: ActivityController<ComponentActivity>
    protected val activity get() = screen.get()
    protected lateinit var vm: AppViewModel
    /**
     * Backed by mutableStateOf, so assigning from the test or from the host's callbacks recomposes
     * the host; the flow starts in the adding state.
     */
    protected var batchAdding by mutableStateOf(true)
    protected var batchWaiting by mutableStateOf(false)
    protected var batchReview by mutableStateOf(false)

    /** The in-app shutter: the deck's round button, the one tappable control with no label. */
    protected val shutter = SemanticsMatcher("shutter") {
        // A node matches when it is clickable and has neither text nor a content description; if a
        // second such control appears, onNode(shutter) fails because it finds more than one.
        it.config.contains(SemanticsActions.OnClick) &&
            !it.config.contains(SemanticsProperties.Text) && !it.config.contains(SemanticsProperties.ContentDescription)
    }

    @Before fun setUp() {
        // Gives Espresso's idling policy 30 seconds before waitForIdle gives up.
        IdlingPolicies.setMasterPolicyTimeout(30, TimeUnit.SECONDS)
        // Granted so the progress and done notifications can be posted and then found among
        // activeNotifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ProductTestDevice.signIn(app, server)
        vm = AppViewModel(app, SavedStateHandle())
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent {
            // A picture result goes straight to vm.captured, which lets the fallback test complete
            // a capture with receiveResult.
            val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { vm.captured(it) }
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
            // Only the three batch flags get real state and setters; every other argument is a
            // fixed false, null, empty string or no-op lambda.
            AppDialogHost(
                vm, vm.products.filter { it.status == ItemStatus.ACTIVE }, remember { SnackbarHostState() }, camera, permission,
                false, {}, batchAdding, { batchAdding = it }, batchWaiting, { batchWaiting = it }, batchReview, { batchReview = it },
                false, {}, null, {}, null, {}, null, {}, null, {}, {}, false, {}, null, null, false, {}, false, {}, "", {}, {},
                false, {}, false, {}, {}, {}, {},
            )
        }
        compose.waitForIdle()
    }

    // Disposes this test's compositions, so no recomposer of it is left waiting in the next test.
    @After fun tearDown() {
        screen.pause().stop().destroy()
    }

    protected fun shoot() {
        compose.onNode(shutter).performClick()
        compose.waitForIdle()
    }

    /**
     * Skips items without a photo, so sizes and indexes in the tests count only products that have
     * at least one shot.
     */
    protected val withPhotos get() = vm.batchItems.filter { it.hasPhoto }

    protected fun notification(id: Int) =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.any { it.id == id }

    /** Two products (one with its date skipped), then the analysis behind the ad, up to the confirm dialog. */
    protected fun captureTwoAndAnalyse() {
        // Three shots: product #1's front and date, then product #2's front, whose date is skipped
        // next.
        repeat(3) { shoot() }
        compose.onNodeWithText("日付はスキップ").performClick()
        compose.onNodeWithText("광고 보고 2개 AI 분석 시작하기").performClick()
        assertTrue("progress notification", notification(201))
        ProductTestDevice.waitFor("analysis") { !vm.isBatchAnalyzing }
        compose.waitForIdle()
        // Unpaid: the rewarded ad ran, and its reward moved the batch on to the waiting dialog.
        assertFalse(vm.batchAdRewardPending)
        assertTrue(batchWaiting && !batchAdding)
        compose.onNodeWithText("✨ AI 제품 분석 완료!").assertExists()
        assertTrue("done notification", notification(202))
        compose.onNodeWithText("나중에 확인").performClick()
        compose.onNodeWithText("판독 완료").assertExists()
    }






    companion object {
        /**
         * Started once and shared by every test in the class, so its port stays the same for the
         * whole class.
         */
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
