/*
 * Captures and analyses two products, then fills each review card's name and expiry fields and
 * clicks its toggle before saving all. The i-th matching text field and toggle are taken to belong
 * to the i-th card. The test passes once the view model holds two active products with the typed
 * expiry and the batch is empty.
 */
package com.brirevel.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 3: review, fix and save all into the pantry. */
class BatchReviewJobTest : BatchScreenBase() {
    @Test
    fun review_fixAndSaveAll_landsInThePantry() {
        captureTwoAndAnalyse()
        compose.onNodeWithText("등록할 제품 확인하기 (2개)").performClick()
        compose.onNodeWithText("등록할 제품 확인 (2개)").assertExists()
        val expiry = LocalDate.now().plusDays(20)
        listOf("두부", "우유").forEachIndexed { i, name ->
            compose.onAllNodes(hasSetTextAction() and hasText("제품명"))[i].performTextInput(name)
            compose.onAllNodes(hasSetTextAction() and hasText("유통기한 (YYYY-MM-DD)"))[i].performTextInput(expiry.toString())
            compose.onAllNodes(isToggleable())[i].performClick()
        }
        compose.onNodeWithText("2개 보관함에 저장").performClick()
        // The reviewer account already holds the stand-in's inventory: the saved two are those with this expiry.
        val saved = { vm.products.filter { it.expiry == expiry } }
        // Waiting on both busy and the count avoids reading the products while the save is still
        // under way.
        ProductTestDevice.waitFor("save") { !vm.busy && saved().size == 2 }
        compose.waitForIdle()
        assertEquals(setOf("두부", "우유"), saved().map { it.name }.toSet())
        assertTrue(saved().all { it.status == ItemStatus.ACTIVE })
        assertTrue(vm.batchItems.isEmpty() && !batchReview)
    }
}
