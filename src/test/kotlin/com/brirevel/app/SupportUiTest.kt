/*
 * Exercises the FAQ and inquiry sheet on its own, hosted in a bare ComponentActivity. Its
 * recomposer runs on the Android main dispatcher instead of the compose rule's. Waiting is
 * therefore done by idling the main looper in 16 ms steps and polling. Clicks go through the
 * OnClick semantics action on an enabled node, and success is read from the latest toast.
 * AccountUiSteps.prepare sets up the account against the shared BackendStandIn before each test,
 * and AccountTestDevice.settle runs after it.
 */
package com.brirevel.app

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupportUiTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() {
        AccountUiSteps.prepare(compose, context, server)
    }

    @After
    fun settle() = AccountTestDevice.settle()

    /**
     * Unlike the other files' helpers, this checks once without waiting; callers wrap it in until.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper with its clock moving, which gives the sheet's recomposer its frames. */
    private fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The deadline uses the wall clock while each pass moves the looper clock by 16 ms, about
        // one frame. The check follows each advance, so until { true } idles exactly one frame.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
        }
    }

    private fun click(text: String) {
        // Matches only enabled nodes with exactly this text, so a button that is still disabled is
        // waited for rather than clicked.
        val node = hasText(text) and isEnabled()
        until { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(node).performSemanticsAction(SemanticsActions.OnClick)
        // One more frame lets the click's recomposition apply before the caller checks the screen.
        until { true }
    }

    @Test
    fun faqCategoriesOpenAnswersAndAnInquiryReachesTheServer() {
        // The sheet composes under a recomposer of its own, as on a device. Under ui-test 1.7.6's
        // recomposer the sheet's launch(Dispatchers.IO) keeps ui-test's interceptor beside IO, and its
        // withContext(Dispatchers.Main) then runs on an IO thread, where a Toast can't be made.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val recomposer = Recomposer(AndroidUiDispatcher.Main)
        // The recomposer must be running before the content is set, and it keeps running until it
        // is cancelled at the end of the test.
        CoroutineScope(AndroidUiDispatcher.Main).launch { recomposer.runRecomposeAndApplyChanges() }
        activity.setContentView(ComposeView(activity).apply {
            setParentCompositionContext(recomposer)
            setContent { FaqAndInquirySheet(onDismiss = {}) }
        })

        click("가족공유")
        // Selecting the category removes a question from another category before an answer is
        // opened.
        until(5_000) { !shown("카메라 자동 인식이 잘 안 될 때는") }
        click("가족이나 룸메이트와 살림을 함께 관리하려면 어떻게 하나요?")
        until(5_000) { shown("초대 링크 복사") }

        click("1:1 문의하기")
        until { shown("1:1 문의 및 의견 제안") }
        // Checked before any field is filled, so the send button starts disabled.
        compose.onNodeWithText("문의 보내기").assertIsNotEnabled()
        // Fills the first, second and last text fields in that order, relying on the sheet's field
        // order of name, email and message.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields.onFirst().performTextReplacement("김민지")
        fields[1].performTextReplacement("minji@example.com")
        fields.onLast().performTextReplacement("알림이 늦게 와요.")
        click("문의 보내기")
        // The inquiry's server round trip ends with a success toast, so the latest toast's text is
        // the signal.
        until { ShadowToast.getTextOfLatestToast() == "성공적으로 관리자 화면에 전달되었습니다!" }
        // Stops runRecomposeAndApplyChanges so the launched coroutine does not outlive the test.
        recomposer.cancel()
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
