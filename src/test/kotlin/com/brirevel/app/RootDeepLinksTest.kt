/*
 * Checks that three kinds of incoming intent open their targets in a running MainActivity. A
 * family invite link opens the family sheet showing its code. A reminder tap carries a tab name
 * and a product id. A widget row carries a product id for the detail view. The seeded product
 * gives the last two intents an id to point at.
 */
package com.brirevel.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootDeepLinksTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun inviteLinkReminderTapAndWidgetRowOpenTheirTargets() = BackendStandIn().use { server ->
        RootDevice.prepare(server)
        ProductTestDevice.signIn(RootDevice.app, server)
        val milk = Product(name = "테스트우유", expiry = LocalDate.now().plusDays(2))
        RootDevice.seed(milk)
        val controller = RootDevice.launch(compose)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://brirevel.com/invite?code=AB12CD34")))
        shown("가족 공동 관리")
        shown("AB12CD34")
        // Closes the family sheet before the next intent.
        RootDevice.backOnDialog()

        controller.newIntent(Intent().putExtra("navigate_tab", "보관함").putExtra("highlight_product_id", milk.id))
        shown("📍 알림에서 선택한 '테스트우유' 제품으로 이동했습니다.")

        controller.newIntent(Intent().putExtra("widget_open_product_detail_id", milk.id))
        // The detail view is recognised by its category, storage and status line, built from the
        // enum labels. A product made with only a name and an expiry shows food, fridge and
        // active.
        shown("${Category.FOOD.label} · ${Storage.FRIDGE.label} · ${ItemStatus.ACTIVE.label}")
    }
}
