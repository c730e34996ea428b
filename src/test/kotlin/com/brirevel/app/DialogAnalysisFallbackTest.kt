/*
 * Points the app's endpoint at a port with no listener, then asks for an analysis and accepts
 * either outcome the app can reach. One is an on-device reading that opens the editor; the other
 * is a problem dialog whose manual-entry button opens it. Both branches end in the same editor,
 * where a name and a date three days ahead are typed and saved. The test then waits for the
 * product to appear.
 */
package com.brirevel.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.time.LocalDate
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DialogAnalysisFallbackTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var host: DialogTestHost? = null

    @After fun closeHost() { host?.close(); AccountTestDevice.settle() }

    @Test
    fun withTheServerUnreachableTheFallbackIsOfferedAndManualEntrySaves() {
        val host = DialogTestHost.signedIn(app, server).apply { adding = true }.also { host = it }
        // Binding port 0 gets a free port, and the socket is closed at once, leaving a port that
        // refuses connections unless something else takes it meanwhile.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Written after the host is created, so this value replaces any aiEndpoint stored before
        // it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("aiEndpoint", "http://localhost:$closedPort/v1/analyze").commit()
        compose.click("📷 앞면 촬영"); host.takePicture()
        compose.click("AI 분석하기")
        // Either the phone's own reading stands in (its result opens the editor) or, when that fails
        // too, the fallback dialog offers manual entry.
        host.waitFor("the fallback") { !host.vm.busy && (host.vm.analysisProblem != null || host.vm.analysis != null) }
        if (host.vm.analysisProblem != null) {
            // The title is read from the view model, so the check holds whichever problem the app
            // reported.
            compose.onNodeWithText(host.vm.analysisProblem!!.title).assertExists()
            compose.click("직접 입력하기")
            host.waitForText(compose, "직접 입력 모드예요")
        } else {
            host.waitForText(compose, "휴대폰에서 글자를 읽은 결과예요")
            compose.onNodeWithText("서버 AI 연결이 지연되어 휴대폰 자체 인식으로 자동 전환되었습니다.").assertExists()
        }
        compose.onNodeWithText("제품 이름").also { runCatching { it.performScrollTo() } }.performTextInput("연두부 한 모")
        // The date's label names the kind of date that was read.
        compose.onNode(hasSetTextAction() and hasText("(예: 2026-12-31)", substring = true)).performTextInput(LocalDate.now().plusDays(3).toString())
        compose.click("보관함에 등록")
        host.waitFor("the saved product") { host.vm.products.any { it.name == "연두부 한 모" } }
    }

    companion object {
        private lateinit var server: BackendStandIn
        @BeforeClass @JvmStatic fun startServer() { server = BackendStandIn() }
        @AfterClass @JvmStatic fun stopServer() { server.close() }
    }
}
