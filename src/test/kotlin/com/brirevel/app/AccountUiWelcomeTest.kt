/*
 * Checks that each button of the welcome dialog calls its own callback in click order, and that
 * the Google choice really signs in and records that the welcome was shown. Unlike the other
 * account tests, it keeps the compose clock automatic and Dispatchers.Main unchanged. It waits
 * with the compose rule's waitUntil.
 */
package com.brirevel.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountUiWelcomeTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    /**
     * No held clock or test dispatcher, so clicks settle on their own.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        AccountTestDevice.prepare(context, server)
    }

    @Test
    fun eachChoiceLeadsWhereTheCodeSays() {
        val went = mutableListOf<String>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // Each callback appends a tag, so the order of calls can be asserted afterwards.
            WelcomeOnboardingDialog(onOpenLogin = { went += "login" }, onSignedIn = { went += "signedIn" }, onDismissWithoutLogin = { went += "skip" })
        }
        compose.onNodeWithText("건너뛰고 둘러보기").performClick()
        compose.onNodeWithText("이메일로 로그인").performClick()
        compose.onNodeWithText("Google 계정으로 계속하기").performClick()
        // Only the sign-in completion is awaited; the list check below then shows the skip and
        // login callbacks came before it.
        compose.waitUntil(20_000) { "signedIn" in went }

        assertEquals(listOf("skip", "login", "signedIn"), went)
        assertEquals("GOOGLE", AccountSession.profile(context)?.provider)
        // The default is false, so true means the dialog wrote the flag itself.
        assertTrue(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("welcome_shown", false))
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
