/*
 * Robolectric tests that send a support message and a menu usage report to a BackendStandIn server
 * shared by the class. Each test prepares the device against that server and calls
 * AccountTestDevice.settle() afterwards.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSupportAndUsageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() = AccountTestDevice.prepare(context, server)

    @After
    fun settle() = AccountTestDevice.settle()

    @Test
    fun supportMessageReachesTheServer() {
        // Both flags start true so the test can see sendAdminInquiry clear them. The message
        // starts empty so it can be checked after the send.
        val sending = mutableStateOf(true)
        val dialog = mutableStateOf(true)
        val message = mutableStateOf("")

        AccountTestDevice.offMain { sendAdminInquiry(context, "홍길동", "hong@example.com", "로그인이 안 돼요", sending, dialog, message) }

        assertEquals("관리자에게 메시지를 보냈습니다. 확인 후 처리됩니다.", message.value)
        assertFalse(dialog.value)
        assertFalse(sending.value)
    }

    @Test
    fun menuUsageReportReachesTheServer() {
        // Signs in first, since the usage report is sent with an account.
        AccountTestDevice.offMain { signInGoogleReviewer(context, "REVIEW-STUB-2024") }
        MenuUsageTracker.record(context, MenuUsageTracker.PANTRY)
        val queue = context.getSharedPreferences("menu_usage_pending", Context.MODE_PRIVATE)
        // Recording only queues the entry in local preferences; nothing is sent yet.
        assertEquals(1, queue.all.size)

        AccountTestDevice.offMain { MenuUsageTracker.flushNow(context) }

        // A successful flush removes every queued entry.
        assertEquals(emptyMap<String, Any?>(), queue.all)
    }

    companion object {
        private lateinit var server: BackendStandIn

        /**
         * One server serves every test in the class and is closed in stopServer.
         */
        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
