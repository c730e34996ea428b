/*
 * Covers how the account page reacts when the server rejects a signed-in session: a 401 opens the
 * expired-login dialog, and a 403 user_blocked opens the restriction dialog. Each test starts
 * signed in with the Kakao stub token and the page composed. It then breaks the session, either by
 * saving a token the server does not know or by pointing the app's endpoint at an
 * AccountUiRestrictingProxy. Clicks and waits go through AccountUiSteps. After each test,
 * AccountTestDevice.settle lets background sync finish, so the next test does not find the
 * inventory lock held.
 */
package com.brirevel.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountUiSessionTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ComponentActivity
    /**
     * Set by the page's onChanged; the expired-session test checks that re-login reported a
     * change.
     */
    private var changed = false

    @Before
    fun prepare() {
        AccountUiSteps.prepare(compose, context, server)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The sign-in happens before the page is composed, so the page opens in its signed-in
        // state.
        AccountTestDevice.offMain {
            GoogleAccountClient(context).signInWithSocial("KAKAO", "", "카카오 테스터", AccountTestDevice.stubToken("KAKAO", "3100000001", "카카오 테스터"))
        }
        activity.setContent { AccountSettings(onDismiss = {}, onChanged = { changed = true }) }
    }

    @After
    fun settle() = AccountTestDevice.settle()

    private fun click(text: String) = AccountUiSteps.click(compose, text)
    private fun until(done: () -> Boolean) = AccountUiSteps.until(compose, done = done)
    /**
     * True when any node in the merged tree carries exactly this text.
     */
    private fun shown(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Renames the account, which the server refuses with the session's status. */
    private fun writeAndFail() {
        click("이름 변경")
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes can accept text once the dialog is open, so the last match is taken as the
        // dialog's field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("새 이름")
        // Confirms the rename, which sends the account write the server is set to refuse; the
        // proxy test catches it as PATCH /v1/account.
        click("다시 로그인")
    }

    @Test
    fun unauthorizedWriteOpensExpiredDialogAndReLoginClearsIt() {
        // The server no longer knows this device's token: it answers 401.
        DeviceCredentials(context).save("forgotten-token", AccountSession.scope(context))
        // The saved token replaces the signed-in one in the same scope, so the rename request
        // carries it.
        writeAndFail()
        until { shown("로그인이 만료되었어요") }
        click("카카오로 바로 다시 로그인")
        until { !shown("로그인이 만료되었어요") }
        // Signing in again through the dialog's Kakao button clears the expired flag and also
        // fires onChanged.
        assertFalse(AccountSession.isSessionExpired(context))
        assertTrue(changed)
    }

    @Test
    fun restrictedWriteOpensRestrictedDialogAndAdminInquiryIsSent() {
        // An administrator has restricted this account: the server answers its writes with 403.
        AccountUiRestrictingProxy(server.port, "PATCH /v1/account").use { proxy ->
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("aiEndpoint", proxy.endpoint).commit()
            // The settings entry written just above routes this write through the proxy, which
            // refuses it with 403.
            writeAndFail()
            // Both the title and the message must show, so a generic error dialog would not pass.
            until { shown("서버 이용 제한 안내") && shown("이 계정의 서버 이용이 제한되었습니다. 관리자에게 문의해 주세요.") }
            click("관리자에게 문의 보내기")
            val message = hasSetTextAction() and hasText("문의 내용")
            until { compose.onAllNodes(message).fetchSemanticsNodes().isNotEmpty() }
            // Whitespace only: the send button must stay disabled, so blank text counts as empty.
            compose.onNode(message).performTextReplacement("  ")
            // A step with no condition lets the text change recompose before the button state is
            // read.
            until { true }
            compose.onNode(hasText("문의 보내기")).assertIsNotEnabled()
            compose.onNode(message).performTextReplacement("제한된 이유를 알려 주세요.")
            click("문의 보내기")
            until { ShadowToast.getTextOfLatestToast() == "관리자 문의를 접수했습니다." }
        }
    }

    @Test
    fun expiredSessionLogoutTurnsThePageSignedOut() {
        DeviceCredentials(context).save("forgotten-token", AccountSession.scope(context))
        // A fresh key recomposes AccountSettings from scratch, so it opens with the broken token
        // instead of state remembered from prepare.
        val opening = Any()
        activity.setContent { key(opening) { AccountSettings(onDismiss = {}) } }
        // The page detects the expired session by itself when it opens, without any write.
        until { AccountSession.isSessionExpired(context) }
        click("로그아웃")
        until { shown("카카오 계정으로 연결") }
        // The stored profile is gone, not just the signed-in view.
        assertNull(AccountSession.profile(context))
    }

    @Test
    fun restrictedLoginOnTheSocialPanelClosesItsDialog() {
        // Here the reviewer sign-in request is the one refused, so the restriction shows on the
        // signed-out social panel.
        AccountUiRestrictingProxy(server.port, "POST /v1/auth/reviewer").use { proxy ->
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("aiEndpoint", proxy.endpoint).commit()
            activity.setContent { AccountSettings(onChanged = {}) }
            val password = hasSetTextAction() and hasText("비밀번호")
            until { compose.onAllNodes(password).fetchSemanticsNodes().isNotEmpty() }
            // The field labelled with the password text takes the reviewer code.
            compose.onNode(password).performTextReplacement("REVIEW-STUB-2024")
            click("외부 ID로 로그인")
            until { shown("서버 이용 제한") }
            click("확인")
            // The test passes only once the restriction text is gone, so the dialog really closed.
            until { !shown("서버 이용 제한") }
        }
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
