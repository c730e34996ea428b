package com.brirevel.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 2: the rewarded-ad gate, progress and done notifications, waiting and confirm dialogs. */
class BatchAnalyseJobTest : BatchScreenBase() {
    @Test
    fun analyse_adGateThenProgressWaitingDoneNotificationAndConfirm() {
        captureTwoAndAnalyse()
        assertEquals(2, vm.batchCompleteCount)
        compose.onNodeWithText("등록할 제품 확인하기 (2개)").performClick()
        assertTrue(batchReview && !batchWaiting)
    }
}
