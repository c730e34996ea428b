/*
 * Seeds one used, one discarded and one active product, deletes the active one before its date,
 * then opens the stats view and checks its counts and consumption ratio. Tapping the "💊 약품"
 * category afterwards must show that category's empty-state text.
 */
package com.brirevel.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DialogConsumptionReportTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var host: DialogTestHost? = null

    @After fun closeHost() { host?.close(); AccountTestDevice.settle() }

    @Test
    fun reportCountsConsumedAndDiscardedItemsWithTheDeletedOnesInTheTrash() {
        val host = DialogTestHost.signedIn(app, server).also { host = it }
        val today = LocalDate.now()
        host.holding(
            Product(name = "사과", expiry = today.plusDays(1), status = ItemStatus.USED),
            Product(name = "귤", expiry = today.plusDays(3), status = ItemStatus.DISCARDED),
            Product(name = "감", expiry = today.plusDays(4)),
        )
        // Deleted before its date: the trash counts it as consumed.
        host.vm.delete(host.vm.products.single { it.name == "감" })
        // Waits until the product is gone from vm.products before the stats are opened.
        host.waitFor("deleted") { host.vm.products.none { it.name == "감" } }

        host.stats = true
        host.waitForText(compose, "누적 기준")
        // With the deleted item counted as consumed there are 2 consumed and 1 discarded, so 2/3 =
        // 66.7% is shown as 66%, cut off rather than rounded to 67%.
        compose.onNodeWithText("2개").assertExists()
        compose.onNodeWithText("1개").assertExists()
        compose.onNodeWithText("끝까지 소비한 비율 66%").assertExists()
        compose.click("💊 약품")
        host.waitForText(compose, "해당 분류의 소비 완료 기록이 아직 없어요.")
    }

    companion object {
        private lateinit var server: BackendStandIn
        @BeforeClass @JvmStatic fun startServer() { server = BackendStandIn() }
        @AfterClass @JvmStatic fun stopServer() { server.close() }
    }
}
