/*
 * Checks that clearing the whole batch and removing one reviewed product both ask first.
 * Cancelling keeps everything, and confirming deletes the items along with the removed product's
 * photo file.
 */
package com.brirevel.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 4: discarding all and removing one ask first. */
class BatchDiscardJobTest : BatchScreenBase() {
    @Test
    fun discardAllAndRemoveOne_askFirstThenDoIt() {
        repeat(3) { shoot() }
        compose.onNodeWithText("전체 비우기").performClick()
        compose.onNodeWithText("계속 촬영").performClick()
        // Three shots give one product with front and date and one with only a front, so two hold
        // photos; cancelling kept both.
        assertEquals(2, withPhotos.size)
        compose.onNodeWithText("전체 비우기").performClick()
        compose.onNodeWithText("삭제").performClick()
        compose.waitForIdle()
        assertTrue(vm.batchItems.isEmpty() && !batchAdding)

        // Clearing also closed the adding sheet, so the test reopens it by hand before the next
        // capture.
        batchAdding = true
        compose.waitForIdle()
        captureTwoAndAnalyse()
        compose.onNodeWithText("등록할 제품 확인하기 (2개)").performClick()
        val first = withPhotos[0]
        compose.onAllNodesWithText("빼기")[0].performClick()
        compose.onNodeWithText("제품 #1 을(를) 뺄까요?").assertExists()
        // Three matches: the two card buttons plus the dialog's confirm button, which is why index
        // 2 confirms below.
        compose.onAllNodesWithText("빼기").fetchSemanticsNodes().size.let { assertEquals(3, it) }
        compose.onNodeWithText("취소").performClick()
        assertEquals(2, withPhotos.size)
        compose.onAllNodesWithText("빼기")[0].performClick()
        compose.onAllNodesWithText("빼기")[2].performClick()
        compose.waitForIdle()
        assertEquals(1, withPhotos.size)
        assertFalse(File(first.frontPhoto).exists())
    }
}
