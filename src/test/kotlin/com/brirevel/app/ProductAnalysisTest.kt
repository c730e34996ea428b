/*
 * Runs AppViewModel's photo analysis three times against one BackendStandIn server that the whole
 * class shares. The first run takes the server's answer. The second falls back to reading on the
 * device when the configured endpoint cannot be reached. The third has its token refused, which
 * gives an account problem and no fallback. Each run goes through analyse, and the later runs
 * depend on the settings and credentials written before them.
 */
package com.brirevel.app

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductAnalysisTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Starts the analysis, waits until busy clears, then checks that the completion callback ran
     * exactly when an analysis was set, so a failed run leaves both unset.
     */
    private fun analyse(vm: AppViewModel) {
        var done = false
        vm.analyze { done = true }
        ProductTestDevice.waitFor("analysis") { !vm.busy }
        assertEquals(vm.analysis != null, done)
    }

    @Test
    fun serverAnswerThenDeviceFallbackButNoFallbackOnAnAccountProblem() {
        ProductTestDevice.signIn(app, server)
        val vm = AppViewModel(app, SavedStateHandle())
        // Two draft photos, in slots 0 and 1, written as small real JPEG files.
        vm.setDraftPhoto(0, ProductTestDevice.photo(app, "front"))
        vm.setDraftPhoto(1, ProductTestDevice.photo(app, "date"))

        // The stand-in's /v1/analyze reads nothing: its answer still becomes the editor's Analysis.
        analyse(vm)
        val cloud = vm.analysis!!
        assertEquals(AnalysisMethod.CLOUD, cloud.method)
        assertEquals("stand-in" to Category.FOOD, cloud.source to cloud.category)
        assertEquals("" to emptyList<Any>(), cloud.name to cloud.dates)
        assertTrue(cloud.warnings.single().startsWith("서버에서 라벨을 읽지 못했어요"))

        // Server unreachable: the phone reads the photos itself and the editor still gets a result.
        app.getSharedPreferences("settings", 0).edit().putString("aiEndpoint", "http://localhost:1/v1/analyze").commit()
        analyse(vm)
        val local = vm.analysis!!
        assertEquals(AnalysisMethod.DEVICE, local.method)
        assertEquals("📱 로컬 간이인식 (자동 전환)", local.source)
        assertTrue(local.warnings.first().startsWith("서버 AI 연결이 지연되어"))
        // A fallback result is not a problem, so analysisProblem stays null.
        assertNull(vm.analysisProblem)

        // The server refuses the device's token: an account problem, and no on-device fallback.
        server.pointAppAt(app)
        // Saves a 40-character token for the current account scope, and the server refuses it.
        DeviceCredentials(app).save("x".repeat(40), AccountSession.scope(app))
        analyse(vm)
        // No analysis is set, so analyse has also asserted that the callback did not run.
        assertNull(vm.analysis)
        assertEquals(AnalysisProblem.ACCOUNT, vm.analysisProblem)
        assertTrue(vm.showSessionRestrictedDialog)
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
