package com.brirevel.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DialogAddProductTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var host: DialogTestHost? = null

    /**
     * Closes the host before AccountTestDevice.settle; host stays null if the test failed before
     * creating it.
     */
    @After fun closeHost() { host?.close(); AccountTestDevice.settle() }

    private fun type(label: String, value: String) =
        compose.onNodeWithText(label).also { runCatching { it.performScrollTo() } }.performTextInput(value)

    @Test
    fun capturesAnalysesCorrectsAndSavesOneProduct() {
        // Also stored in the field, so closeHost can reach it.
        val host = DialogTestHost.signedIn(app, server).apply { adding = true }.also { host = it }
        compose.click("📷 앞면 촬영"); host.takePicture()
        compose.click("📷 기한 촬영"); host.takePicture()
        compose.click("AI 분석하기")
        // The stand-in reads nothing and says so; the editor opens with its warning.
        host.waitForText(compose, "서버에서 라벨을 읽지 못했어요")
        compose.onNodeWithText("✨ Google Gemini AI 정밀 분석 완료", substring = true).assertExists()

        compose.click("보관함에 등록")
        compose.onNodeWithText("제품 이름을 입력해 주세요.").assertExists()
        type("제품 이름", "서울우유 1L")
        compose.click("보관함에 등록")
        compose.onNodeWithText("기한 날짜를 입력해 주세요. (예: 2026-12-31)").assertExists()
        val expiry = LocalDate.now().plusDays(6)
        type("소비기한 (예: 2026-12-31)", expiry.toString())
        compose.click("보관함에 등록")

        host.waitFor("the saved product") { host.vm.products.any { it.name == "서울우유 1L" } }
        val saved = host.vm.products.single { it.name == "서울우유 1L" }
        assertEquals(expiry, saved.expiry)
        assertEquals(true, saved.frontPhoto.isNotBlank() && saved.datePhoto.isNotBlank())
        compose.waitForIdle()
        assertEquals(false to false, host.review to host.adding)
    }

    companion object {
        private lateinit var server: BackendStandIn
        @BeforeClass @JvmStatic fun startServer() { server = BackendStandIn() }
        @AfterClass @JvmStatic fun stopServer() { server.close() }
    }
}
