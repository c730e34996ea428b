package com.brirevel.app

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Compose's static main dispatcher keeps its "dispatch scheduled" flags after Robolectric clears the
 * main looper between tests, and then nothing recomposes in later tests of the same JVM. This rule
 * clears them before each test.
 */
class ComposeTestReset : TestWatcher() {
    override fun starting(description: Description) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
                .setBoolean(dispatcher, false)
        }
    }
}
