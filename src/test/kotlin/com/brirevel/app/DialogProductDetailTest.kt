/*
 * Seeds three products and walks the detail view as a user would. The test pages through the first
 * product's two photos, raises its quantity and renames it through the edit form. It then marks
 * one product consumed, another discarded, and deletes the third before restoring it with undo.
 * Each UI action is followed by a waitFor on the view model, so each check reads the products
 * after the change has landed.
 */
package com.brirevel.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Product detail and its photo inspector, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DialogProductDetailTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var host: DialogTestHost? = null

    @After fun closeHost() { host?.close(); AccountTestDevice.settle() }

    @Test
    fun detailInspectsPhotosEditsConsumesDiscardsAndDeletesWithUndo() {
        val host = DialogTestHost.signedIn(app, server).also { host = it }
        val today = LocalDate.now()
        host.holding(Product(name = "순두부", expiry = today.plusDays(4)), Product(name = "저지방 우유", expiry = today.plusDays(2)), Product(name = "메추리알", expiry = today.plusDays(9)))
        // Looked up again on every call, so each check sees the current list; returns null once no
        // product has that name.
        fun product(name: String) = host.vm.products.firstOrNull { it.name == name }

        // Setting detailId on the host is how the test opens the detail for a product.
        host.detailId = product("순두부")!!.id
        // Waits for the front image node to be composed before clicking it.
        host.waitFor("the front photo") { compose.onAllNodesWithContentDescription("01 제품 표지").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("01 제품 표지").performClick()
        // The counter starts at 1 of two photos and steps forward and back with the arrow buttons.
        host.waitForText(compose, "1 / 2")
        compose.onNodeWithContentDescription("다음 사진").performClick()
        host.waitForText(compose, "2 / 2")
        compose.onNodeWithText("02 소비기한").assertExists()
        compose.onNodeWithContentDescription("이전 사진").performClick()
        host.waitForText(compose, "1 / 2")
        compose.click("닫기")

        compose.click("+")
        // One tap on + must raise the quantity from 1 to 2.
        host.waitFor("the quantity") { product("순두부")!!.quantity == 2 }
        compose.click("수정")
        compose.onNodeWithText("제품 이름").performTextClearance()
        compose.onNodeWithText("제품 이름").performTextInput("찌개용 순두부")
        compose.click("수정 저장")
        // editingId going back to null shows the save closed the edit form.
        host.waitFor("the edit") { product("찌개용 순두부") != null && host.editingId == null }

        // The renamed product is looked up by its new name to reopen its detail.
        host.detailId = product("찌개용 순두부")!!.id
        compose.click("다 먹었어요")
        host.waitFor("consumed") { product("찌개용 순두부")!!.status == ItemStatus.USED }
        host.detailId = product("저지방 우유")!!.id
        compose.click("폐기했어요")
        host.waitFor("discarded") { product("저지방 우유")!!.status == ItemStatus.DISCARDED }

        host.detailId = product("메추리알")!!.id
        compose.click("삭제")
        host.waitFor("deleted") { product("메추리알") == null }
        host.waitForText(compose, "실행 취소")
        compose.click("실행 취소")
        // Undo must bring the product back as ACTIVE, not merely present.
        host.waitFor("restored") { product("메추리알")?.status == ItemStatus.ACTIVE }
    }

    companion object {
        private lateinit var server: BackendStandIn
        @BeforeClass @JvmStatic fun startServer() { server = BackendStandIn() }
        @AfterClass @JvmStatic fun stopServer() { server.close() }
    }
}
