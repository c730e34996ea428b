package com.brirevel.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** The trash sheet: deleted products and consumed or discarded ones; restore, delete for good, empty. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DialogTrashTest {
    /**
     * Order 0 puts this reset ahead of the compose rule.
     */
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var host: DialogTestHost? = null

    @After fun closeHost() { host?.close(); AccountTestDevice.settle() }

    @Test
    fun trashSheetRestoresOneDeletesOneForGoodAndEmpties() {
        val host = DialogTestHost.signedIn(app, server).also { host = it }
        val today = LocalDate.now()
        host.holding(
            Product(name = "상추", expiry = today.plusDays(3)),
            Product(name = "요거트", expiry = today.plusDays(1), status = ItemStatus.USED),
            Product(name = "식빵", expiry = today.plusDays(2), status = ItemStatus.DISCARDED),
        )
        // Looks the product up by name in the view model's list; it returns null once the product
        // has left that list.
        fun product(name: String) = host.vm.products.firstOrNull { it.name == name }
        host.vm.delete(product("상추")!!)
        host.waitFor("deleted") { product("상추") == null }

        // The deleted product is listed first, then the consumed and discarded ones.
        host.trash = true
        host.waitForText(compose, "상추")
        compose.onNodeWithText("요거트").assertExists()
        compose.onAllNodesWithText("복원")[0].performClick()
        host.waitFor("restored") { product("상추")?.status == ItemStatus.ACTIVE }
        host.waitForText(compose, "🔄 '상추' 제품을 냉장고로 복원했습니다.")

        // 상추 is ACTIVE again, so the sheet holds only the USED and DISCARDED rows. This index
        // assumes they appear in the order vm.products gives them; for example, [요거트, 식빵] gives 1,
        // the second 영구 삭제 button.
        val bread = host.vm.products.filter { it.status != ItemStatus.ACTIVE }.indexOfFirst { it.name == "식빵" }
        compose.onAllNodesWithText("영구 삭제")[bread].performClick()
        host.waitFor("deleted for good") { product("식빵") == null }
        host.waitForText(compose, "🗑️ '식빵' 제품을 영구 삭제했습니다.")
        // Checks storage directly, so a removal made only in the view model's list would fail
        // here.
        assertEquals(null, Repository(app).use { repo -> repo.all().firstOrNull { it.name == "식빵" } })

        // Opens the confirmation; the next click confirms it.
        compose.click("휴지통 비우기")
        compose.click("비우기")
        host.waitFor("emptied") { product("요거트") == null }
        host.waitForText(compose, "🗑️ 정리한 제품 휴지통을 모두 비웠습니다.")
        compose.onNodeWithText("휴지통이 비어 있어요.").assertExists()
        // Of the three, only the restored 상추 may remain.
        assertEquals(listOf("상추"), host.vm.products.filter { it.name in listOf("상추", "요거트", "식빵") }.map { it.name })
    }

    companion object {
        private lateinit var server: BackendStandIn
        @BeforeClass @JvmStatic fun startServer() { server = BackendStandIn() }
        @AfterClass @JvmStatic fun stopServer() { server.close() }
    }
}
