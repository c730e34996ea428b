/*
 * Drives one batch analysis from capture to the confirm dialog, then reuses the same two drafts
 * for three more analysis runs. The runs check, in turn, the done notification's channel
 * importance, a run cancelled partway through, and a run during which names and a retaken front
 * photo change. Each private step expects the two drafts from captureTwoAndAnalyse to still be in
 * vm.batchItems and the previous run to have finished, so their order matters.
 */
package com.brirevel.app

import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 2: the rewarded-ad gate, progress and done notifications, waiting and confirm dialogs. */
class BatchAnalyseJobTest : BatchScreenBase() {
    @Test
    fun analyse_adGateThenProgressWaitingDoneNotificationAndConfirm() {
        captureTwoAndAnalyse()
        assertEquals(2, vm.batchCompleteCount)
        compose.onNodeWithText("등록할 제품 확인하기 (2개)").performClick()
        // Opening the review switches the flow from the waiting state to the review state.
        assertTrue(batchReview && !batchWaiting)
        // One test per class (see BatchScreenBase), so the next cases analyse these two drafts again.
        doneNotificationAlerts()
        cancelWhileTheFirstIsRead_stopsWithoutTheDoneDialog()
        namesAndARetakeMadeWhileTheFirstIsRead_areKept()
    }

    private fun doneNotificationAlerts() {
        assertTrue(vm.analyzeBatch())
        ProductTestDevice.waitFor("analysis") { !vm.isBatchAnalyzing }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // single fails if no notification has id 202 or if more than one does; the base class's
        // assertion message names 202 the done notification.
        val done = nm.activeNotifications.single { it.id == 202 }.notification
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(done.channelId).importance)
        vm.dismissBatchCompleteDialog()
    }

    private fun cancelWhileTheFirstIsRead_stopsWithoutTheDoneDialog() {
        assertTrue(vm.analyzeBatch())
        vm.cancelBatchAnalysis()
        // Waits on the job itself rather than on isBatchAnalyzing, so the checks below run only
        // after the cancelled coroutine has completed.
        ProductTestDevice.waitFor("stop") { vm.batchAnalysisJob!!.isCompleted }
        compose.waitForIdle()
        assertFalse(vm.showBatchCompleteDialog)
        assertFalse("done notification", notification(202))
        assertEquals(0, vm.batchCompleteCount)
    }

    private fun namesAndARetakeMadeWhileTheFirstIsRead_areKept() {
        val (first, second) = withPhotos
        assertTrue(vm.analyzeBatch())
        // These edits are made after analyzeBatch has started and before it ends; the assertions
        // below check that the run's results did not overwrite them.
        vm.updateBatchItem(first.copy(name = "두부"))
        val retaken = ProductTestDevice.photo(app, "retaken")
        vm.setBatchPhoto(first.id, 0, retaken)
        vm.updateBatchItem(second.copy(name = "우유"))
        ProductTestDevice.waitFor("analysis") { !vm.isBatchAnalyzing }
        assertEquals(2, vm.batchCompleteCount)
        // withPhotos is read again here, so a and b are the items as they stand after the run.
        val (a, b) = withPhotos
        assertEquals("두부" to retaken, a.name to a.frontPhoto)
        assertTrue(File(a.frontPhoto).exists())
        assertEquals("우유", b.name)
    }
}
