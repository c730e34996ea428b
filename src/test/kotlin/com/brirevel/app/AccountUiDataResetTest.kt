package com.brirevel.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountUiDataResetTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() {
        AccountUiSteps.prepare(compose, context, server)
    }

    /**
     * Opens a Repository for the signed-in account's scope and closes it through use after
     * counting, so each call reads the current stored state.
     */
    private fun localCount() = Repository(context, AccountSession.scope(context)).use { it.all().size }
    private fun click(text: String) = AccountUiSteps.click(compose, text)

    @Test
    fun resetKeepsAnArchiveThatTheDialogRestores() {
        // The sign-in hops to Dispatchers.Main, so offMain runs it on a worker thread while the
        // main looper is pumped.
        AccountTestDevice.offMain { GoogleAccountClient(context).signInAsReviewer("REVIEW-STUB-2024") }
        val before = localCount()
        var resets = 0
        var restores = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            DataResetAndArchiveDialog(onDismiss = {}, onResetComplete = { resets++ }, onRestoreComplete = { restores++ })
        }

        click("보관함 전체 비우기")
        click("초기화 실행")
        // Waits for both the callback and the single-backup entry, so the archive list has been
        // refreshed and not just the reset finished.
        AccountUiSteps.until(compose, 20_000) { resets == 1 && compose.onAllNodes(hasText("1개 백업")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, localCount())

        click("복구")
        click("복구 실행")
        AccountUiSteps.until(compose, 20_000) { restores == 1 }
        // The count must equal the one taken before the reset, so restoring brings back every
        // item, not merely some.
        assertEquals(before, localCount())
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
