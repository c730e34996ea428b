/*
 * Fills the batch through the in-app shutter and checks that retaking a front photo replaces the
 * old file and deletes it. It also checks that skipping a date still counts the product. Once ten
 * products hold photos, the shutter is disabled and the camera-icon button shows a toast instead
 * of launching the system camera.
 */
package com.brirevel.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 1: the in-app camera fills the slots; the 11th product is refused. */
class BatchCaptureJobTest : BatchScreenBase() {
    @Test
    fun capture_threeProductsWithRetakeAndSkip_thenTheEleventhIsRefused() {
        repeat(4) { shoot() } // #1 front and date, #2 front and date
        val before = withPhotos[1].frontPhoto
        // Index 1 picks the second product's card, since both finished products show the same
        // label.
        compose.onAllNodesWithText("✓ 2장완료")[1].performClick()
        compose.onNodeWithText("앞면 다시 찍기").performClick()
        shoot()
        assertNotEquals(before, withPhotos[1].frontPhoto)
        assertFalse(File(before).exists())
        shoot() // #3 front
        compose.onNodeWithText("日付はスキップ").performClick()
        compose.waitForIdle()
        assertEquals(2, compose.onAllNodesWithText("✓ 2장완료").fetchSemanticsNodes().size)
        compose.onNodeWithText("1장·생략").assertExists()

        // Fourteen shots are seven more products with front and date each, which brings the count
        // to exactly ten.
        repeat(14) { shoot() } // #4 to #10, front and date
        assertEquals(10, withPhotos.size)
        compose.onNodeWithText("✅ 10개 촬영 완료! 분석 버튼을 눌러주세요").assertExists()
        compose.onNode(shutter).assertIsNotEnabled()
        // Past the limit the camera-icon button must not start an activity;
        // nextStartedActivityForResult staying null shows the system camera was never launched.
        compose.onNodeWithText("\uD83D\uDCF7").performClick()
        assertEquals("1회 최대 10개까지 담을 수 있어요.", ShadowToast.getTextOfLatestToast())
        assertEquals(10, withPhotos.size)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
