/*
 * Robolectric tests that run sign-in, account edits, sign-out and deletion against one
 * BackendStandIn server, started before the class and closed after it. Each test points the app at
 * that server first and calls AccountTestDevice.settle() afterwards. Assertions check the local
 * session and scope, the stored credentials, and what the server itself returns.
 */
package com.brirevel.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun pointAtServer() {
        AccountTestDevice.prepare(context, server)
    }

    @After
    fun settle() = AccountTestDevice.settle()

    @Test
    fun reviewerSignInStoresSessionAndTokenAndReachesInventory() = runBlocking {
        val message = signInGoogleReviewer(context, "REVIEW-STUB-2024")

        assertEquals("심사관 테스트 계정으로 로그인되었습니다! 샘플 품목이 준비되었습니다.", message)
        val profile = AccountSession.profile(context)!!
        assertEquals("REVIEWER", profile.provider)
        assertEquals(AccountSession.scopeFor(server.endpoint, profile.id), AccountSession.scope(context))
        // The token is only ever stored encrypted, so the plaintext must not appear inside the
        // stored ciphertext.
        val stored = context.getSharedPreferences("device_credentials", Context.MODE_PRIVATE)
        val connection = AiConnection.read(context)
        assertTrue(connection.ready)
        assertFalse(stored.getString("ciphertext", "")!!.contains(connection.token))

        val api = ServerApi(connection)
        // A PUT carrying the current revision must be accepted and bump the revision by exactly
        // one, for example 3 becomes 4.
        val revision = api.request("/v1/inventory").getLong("revision")
        val milk = Product(name = "우유", expiry = LocalDate.of(2030, 1, 2), ownerUserId = profile.id)
        val body = JSONObject().put("revision", revision).put("products", JSONArray().put(milk.syncJson()))
        assertEquals(revision + 1, api.request("/v1/inventory", "PUT", body).getLong("revision"))
        // Re-reading the inventory and parsing it with an empty local list shows the uploaded
        // product now lives on the server.
        val names = parseSnapshot(api.request("/v1/inventory"), emptyList()).map { it.name }
        assertTrue("우유" in names)
    }

    @Test
    fun wrongReviewerCodeGivesTheAppsMessage() = runBlocking {
        // A rejected code surfaces the app's own Korean message, and no profile is left behind.
        val error = runCatching { signInGoogleReviewer(context, "NOT-A-CODE") }.exceptionOrNull()

        assertEquals("입력한 정보를 다시 확인해 주세요.", error?.message)
        assertEquals(null, AccountSession.profile(context))
    }

    @Test
    fun kakaoNaverAndGoogleSignInsEachStoreASession() {
        // The Kakao, Naver and Google sign-ins take an activity, so a real one is built and set
        // up.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val signIns = listOf<suspend () -> String>(
            { signInKakaoAccount(activity) }, { signInNaverAccount(activity) }, { signInWithGoogle(activity) })
        // Each sign-in replaces the previous session, so the provider is read right after each
        // one. The expected order matches the order of the lambdas.
        val providers = signIns.map { signIn ->
            AccountTestDevice.offMain { signIn() }
            assertTrue(AiConnection.read(context).ready)
            AccountSession.profile(context)!!.provider
        }

        assertEquals(listOf("KAKAO", "NAVER", "GOOGLE"), providers)
    }

    @Test
    fun renameLinkUnlinkLogoutAndDelete() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AccountTestDevice.offMain { signInKakaoAccount(activity) }
        // A state holder is passed in so updateAccountName can write the new profile into it.
        val account = androidx.compose.runtime.mutableStateOf(AccountSession.profile(context))

        AccountTestDevice.offMain { updateAccountName(context, "새 이름", account) }
        assertEquals("새 이름", account.value!!.name)
        // Checks that the rename reached the server as well as the local state.
        assertEquals("새 이름", runBlocking { ServerApi(AiConnection.read(context)).request("/v1/account") }.getJSONObject("user").getString("name"))
        AccountTestDevice.offMain { linkNaverAccount(activity) }
        assertTrue(AccountSession.profile(context)!!.isProviderLinked("NAVER"))
        AccountTestDevice.offMain { unlinkSocialAccount(context, "NAVER", "네이버") }
        assertFalse(AccountSession.profile(context)!!.isProviderLinked("NAVER"))

        // Logout clears the profile, returns the scope to guest and empties the stored
        // credentials.
        AccountTestDevice.offMain { removeOrSignOutAccount("logout", context) }
        assertNull(AccountSession.profile(context))
        assertEquals("guest", AccountSession.scope(context))
        assertEquals("", DeviceCredentials(context).read())

        AccountTestDevice.offMain { signInKakaoAccount(activity) }
        // The scope and connection are captured before deletion, because deletion clears both
        // locally.
        val scope = AccountSession.scope(context)
        val token = AiConnection.read(context)
        assertEquals("회원 탈퇴가 완료되었습니다.", AccountTestDevice.offMain { removeOrSignOutAccount("delete", context) })
        assertNull(AccountSession.profile(context))
        // The local inventory under the deleted account's scope must be empty.
        assertEquals(0, Repository(context, scope).use { it.all().size })
        val afterDelete = runCatching { runBlocking { ServerApi(token).request("/v1/account") } }.exceptionOrNull()
        // The old token must now be refused with HTTP 401.
        assertEquals(401, (afterDelete as ServerException).status)
    }

    companion object {
        /**
         * Set in startServer before any test runs and shared by all tests in the class.
         */
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
