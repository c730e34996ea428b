package com.brirevel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun pointAtServer() {
        AccountTestDevice.prepare(context, server)
    }

    @Test
    fun reviewerSignInStoresSessionAndTokenAndReachesInventory() = runBlocking {
        val message = signInGoogleReviewer(context, "REVIEW-STUB-2024")

        assertEquals("심사관 테스트 계정으로 로그인되었습니다! 샘플 품목이 준비되었습니다.", message)
        val profile = AccountSession.profile(context)!!
        assertEquals("REVIEWER", profile.provider)
        assertEquals(AccountSession.scopeFor(server.endpoint, profile.id), AccountSession.scope(context))
        val stored = context.getSharedPreferences("device_credentials", Context.MODE_PRIVATE)
        val connection = AiConnection.read(context)
        assertTrue(connection.ready)
        assertFalse(stored.getString("ciphertext", "")!!.contains(connection.token))

        val api = ServerApi(connection)
        val revision = api.request("/v1/inventory").getLong("revision")
        val milk = Product(name = "우유", expiry = LocalDate.of(2030, 1, 2), ownerUserId = profile.id)
        val body = JSONObject().put("revision", revision).put("products", JSONArray().put(milk.syncJson()))
        assertEquals(revision + 1, api.request("/v1/inventory", "PUT", body).getLong("revision"))
        val names = parseSnapshot(api.request("/v1/inventory"), emptyList()).map { it.name }
        assertTrue("우유" in names)
    }

    @Test
    fun wrongReviewerCodeGivesTheAppsMessage() = runBlocking {
        val error = runCatching { signInGoogleReviewer(context, "NOT-A-CODE") }.exceptionOrNull()

        assertEquals("입력한 정보를 다시 확인해 주세요.", error?.message)
        assertEquals(null, AccountSession.profile(context))
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
