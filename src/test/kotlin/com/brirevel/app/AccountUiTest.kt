package com.brirevel.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountUiTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built once per test; every openAccount or setContent call replaces its content.
     */
    private lateinit var activity: ComponentActivity

    @Before
    fun prepare() {
        AccountUiSteps.prepare(compose, context, server)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun settle() = AccountTestDevice.settle()

    /** Opens the account page anew (a fresh key per opening, so it starts from its own state). */
    private fun openAccount() {
        val opening = Any()
        // A new Any per call gives key a new identity, so Compose drops everything the previous
        // page remembered.
        activity.setContent { key(opening) { AccountSettings(onDismiss = {}) } }
    }
    private fun click(text: String) = AccountUiSteps.click(compose, text)
    private fun until(done: () -> Boolean) = AccountUiSteps.until(compose, done = done)
    private fun profile() = AccountSession.profile(context)
    /**
     * With substring true, nodes whose text merely contains the given text also match.
     */
    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun signInWith(button: String, provider: String) {
        // Clearing first makes the page open signed out, so it shows the given sign-in button.
        AccountSession.clear(context)
        openAccount()
        click(button)
        until { profile()?.provider == provider }
    }

    @Test
    fun signInEveryWayRenameLinkUnlinkLogoutAndDelete() {
        openAccount()
        click("Google 계정으로 로그인")
        // onNode needs exactly one match, so the reviewer form must have a single text field at
        // this point.
        compose.onNode(hasSetTextAction()).performTextReplacement("NOT-A-CODE")
        click("로그인")
        // A wrong code only shows this toast; the session stays signed out for the retry.
        until { ShadowToast.getTextOfLatestToast() == "입력한 정보를 다시 확인해 주세요." }
        compose.onNode(hasSetTextAction()).performTextReplacement("REVIEW-STUB-2024")
        click("로그인")
        until { profile()?.provider == "REVIEWER" }

        click("이름 변경")
        // The dialog is a window of its own, composed a few frames after the click.
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // More than one node can accept text while the dialog is open, so the last match is taken
        // as the dialog's field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("심사관")
        click("다시 로그인")
        // This confirmation signs the device out; signing in again must return the new name, which
        // shows the server kept it.
        until { profile() == null }
        AccountTestDevice.offMain { GoogleAccountClient(context).signInAsReviewer("REVIEW-STUB-2024") }
        // The name comes back from the server, not from the page, since the profile was cleared.
        assertEquals("심사관", profile()?.name)

        openAccount()
        click("로그아웃")
        // The confirmation dialog repeats the label, so the last matching node is its button.
        compose.onAllNodesWithText("로그아웃").onLast().performClick()
        until { profile() == null }

        // The page itself turns signed out, and signed in again after a sign-in from it.
        click("카카오 계정으로 연결")
        // The Kakao result is judged by the page's own text, since that phase checks the page
        // turning signed in.
        until { compose.onAllNodesWithText("카카오 계정으로 로그인되어 있습니다", substring = true).fetchSemanticsNodes().isNotEmpty() }
        signInWith("네이버 계정으로 연결", "NAVER")
        signInWith("Google 계정으로 시작하기", "GOOGLE")

        openAccount()
        click("카카오 계정 연결")
        // linkedKakao in the stored profile changes only after the server accepts the link.
        until { profile()?.linkedKakao == true }
        click("카카오 연결 해제")
        click("확인")
        until { profile()?.linkedKakao == false }

        // Kept so the account signed in after deletion can be compared with it.
        val googleId = profile()!!.id
        click("회원 탈퇴")
        click("탈퇴하기")
        until { profile() == null }
        // The profile is cleared first; the completion message is then waited for separately.
        until { shown("회원탈퇴가 완료되었습니다", substring = true) }
        AccountTestDevice.offMain { GoogleAccountClient(context).signIn() }
        // A new Google sign-in yields a different id, so the deleted account was not reused.
        assertNotEquals(googleId, profile()?.id)
    }

    @Test
    fun socialPanelMasksPasswordsShowsResultsAndClosesTheRelinkChoice() {
        // Matches only text fields marked as passwords, which the panel is expected to mask.
        val password = hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)
        activity.setContent { AccountSettings(onChanged = {}) }
        until { shown("외부 ID로 로그인") }
        // Exactly one masked field, so the password input is masked.
        assertEquals(1, compose.onAllNodes(password).fetchSemanticsNodes().size)
        // The unlink choice must not show before any sign-in.
        assertFalse(shown("연결 해제할 계정 선택"))
        click("새 계정 만들기")
        val email = hasSetTextAction() and hasText("아이디/이메일")
        until { compose.onAllNodes(email).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(email).performTextReplacement("me@example.com")
        compose.onNode(password).performTextReplacement("secret")
        click("계정 만들고 로그인")
        // Email account creation is refused with this message, which points to social sign-in
        // instead.
        until { shown("새 계정은 Google, 네이버 또는 카카오 계정으로 로그인하면 만들어집니다.") }

        AccountTestDevice.offMain {
            GoogleAccountClient(context).signInWithSocial("KAKAO", "", "카카오 테스터", AccountTestDevice.stubToken("KAKAO", "3100000001", "카카오 테스터"))
        }
        val opening = Any()
        // A fresh key, so the panel reopens with the Kakao session just made.
        activity.setContent { key(opening) { AccountSettings(onChanged = {}) } }
        click("Google 로그인")
        // Adding Google while signed in via Kakao first asks which account to unlink.
        until { shown("연결 해제할 계정 선택") }
        // Cancel only closes the choice; the next click reopens it.
        click("취소")
        until { !shown("연결 해제할 계정 선택") }
        // The sign-in provider is the one offered for removal, which the server refuses: the choice
        // closes and the refusal is shown.
        click("Google 로그인")
        click("연결 해제 후 추가")
        // Both must hold together: the choice has closed and the server's refusal is shown.
        until { !shown("연결 해제할 계정 선택") && shown("입력한 정보를 다시 확인해 주세요.") }
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
