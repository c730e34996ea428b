package com.brirevel.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyUiTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    /**
     * Effects get a StandardTestDispatcher, which queues coroutines instead of running them
     * eagerly.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ComponentActivity

    @Before
    fun prepare() {
        AccountUiSteps.prepare(compose, context, server)
        // One activity per test; signInAndOpen replaces its content at each sign-in.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun settle() = AccountTestDevice.settle()

    private fun signInAndOpen(provider: String, id: String, name: String) {
        AccountTestDevice.offMain {
            GoogleAccountClient(context).signInWithSocial(provider, "", name, AccountTestDevice.stubToken(provider, id, name))
        }
        // A fresh key per opening, so the page starts from its own state as when it is opened anew.
        val opening = Any()
        activity.setContent { key(opening) { FamilyManagementDialog(onDismiss = {}) } }
    }

    private fun click(text: String) = AccountUiSteps.click(compose, text)
    private fun until(done: () -> Boolean) = AccountUiSteps.until(compose, done = done)
    /**
     * True when any node's text equals [text] exactly.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun createRenewJoinRenameSeeMembersSyncPhotosAndLeave() {
        signInAndOpen("KAKAO", "mom-ui", "엄마")
        click("가족 만들고 연결 완료 🚀")
        until { FamilySession.getFamily(context) != null }
        // The first code is kept to prove at the end that renewal changed it.
        val firstCode = FamilySession.getFamily(context)!!.inviteCode
        until { shown("초대 코드: $firstCode") }
        click("새 초대 코드 받기")
        // Renewal counts as done once the stored code differs.
        until { FamilySession.getFamily(context)!!.inviteCode != firstCode }
        val code = FamilySession.getFamily(context)!!.inviteCode
        until { shown("초대 코드: $code") }

        signInAndOpen("NAVER", "dad-ui", "아빠")
        click("초대 코드로 참여")
        // The pasted text keeps its label, and the test expects the join to succeed anyway.
        compose.onNode(hasSetTextAction()).performTextReplacement("초대 코드: $code")
        click("참여 코드 연결하기 🧩")
        // Joined: the member list shows 엄마 as owner and this account as 나.
        until { shown("엄마 · 방장") && shown("아빠 (나)") && shown("🏠 우리집 냉장고") }

        click("호칭 변경하기")
        // The last text field is taken as the nickname field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("아빠곰")
        click("호칭 저장")
        until { shown("아빠곰 (나)") }

        // 엄마 adds milk from her own phone; then, while this phone is not listening live, its photo.
        val mom = ServerApi(AccountTestDevice.otherDevice(server, "KAKAO", "mom-ui", "엄마"))
        val milk = Product(name = "우유", expiry = LocalDate.of(2030, 1, 1))
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 5, 6)
        AccountTestDevice.offMain {
            val snapshot = mom.request("/v1/family/inventory")
            mom.request("/v1/family/inventory", "PUT", JSONObject().put("revision", snapshot.getLong("revision"))
                .put("products", snapshot.getJSONArray("products").put(milk.syncJson())))
        }
        // The milk arrives through live sync before that sync is stopped.
        until { Repository(context).use { r -> r.all().any { it.id == milk.id } } }
        // With live sync stopped, the photo below is fetched through the dialog's manual check
        // rather than a live event.
        FamilyRealtimeSync.stop()
        AccountTestDevice.offMain {
            mom.request("/v1/family/media/upload", "POST", JSONObject().put("productId", milk.id).put("slot", "frontPhoto")
                .put("imageBase64", android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP)))
        }
        click("사진 확인")
        // Exactly one photo waits to be received.
        until { shown("받지 않은 가족 사진 1장") }
        click("사진 받기")
        click("모두 받기")
        // The download sets a front photo path on the milk.
        until { Repository(context).use { r -> r.all().first { it.id == milk.id }.frontPhoto.isNotBlank() } }

        click("가족 연동 해제")
        click("공동 관리 해제")
        until { FamilySession.getFamily(context) == null && shown("새 가족 만들기") }
        // The renewed code differs from the first.
        assertNotEquals(firstCode, code)
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
