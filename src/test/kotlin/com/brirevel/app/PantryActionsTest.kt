/*
 * Drives the launched app's pantry tab end to end against a BackendStandIn server, with one
 * signed-in account, three seeded products in the 생활용품 (OTHER) category, the 간장 preset staple and
 * lead days set to 7. The single test consumes a product and undoes it, discards one and follows
 * the sheet's link, deletes one and restores it from the snackbar, then ticks a staple. After each
 * UI action it polls the repository through the local status helper. The steps depend on running
 * in this order, because later buttons are picked with onFirst among the rows that earlier steps
 * leave.
 */
package com.brirevel.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PantryActionsTest {
    /**
     * Order 0 makes ComposeTestReset the outer rule, so it wraps the empty compose rule that
     * RootDevice.launch fills with the activity later.
     */
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun consumeDiscardDeleteAndTickAStaple() {
        // use closes the server when steps returns or throws, so a failed assertion does not leave
        // it running.
        BackendStandIn().use { server -> steps(server) }
    }

    private fun steps(server: BackendStandIn) {
        // RootDevice.app is the context for every repository, preference and intent check that
        // follows.
        RootDevice.prepare(server)
        ProductTestDevice.signIn(RootDevice.app, server)
        // 생활용품: the reviewer account's sample products are in other categories.
        val soap = Product(name = "주방 세제", category = Category.OTHER, expiry = LocalDate.now().plusDays(40))
        val wipesA = Product(name = "물티슈", category = Category.OTHER, expiry = LocalDate.now().plusDays(20))
        // wipesA and wipesB differ only in expiry (20 against 60 days), so opening 물티슈 shows a
        // deck, and the test expects the first discard button there to act on wipesA.
        val wipesB = Product(name = "물티슈", category = Category.OTHER, expiry = LocalDate.now().plusDays(60))
        RootDevice.seed(soap, wipesA, wipesB)
        // Only the 간장 preset is added, so the staples view later has one row to tick.
        StaplesRepository.addStaples(RootDevice.app, DefaultStaples.list.filter { it.name == "간장" })
        // commit writes synchronously, so the 7 is stored before launch, and the filter label
        // checked below reads D-7 from it.
        RootDevice.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("leadDays", 7).commit()
        // Opens a new Repository on every call and gives null once the id is gone, which is how
        // the delete step is detected.
        fun status(p: Product) = Repository(RootDevice.app).use { repo -> repo.all().firstOrNull { it.id == p.id }?.status }

        // The app as MainActivity starts it: ExpiryApp's pantry tab, its sheet (AppDialogHost) and snackbar.
        RootDevice.launch(compose)
        // Matching on the text and a click action together selects the clickable 보관함 tab node.
        compose.onNode(hasText("보관함") and hasClickAction()).performClick()
        compose.onNodeWithText("생활용품").performClick()
        // The expiring-soon filter follows the lead days set in the settings.
        compose.onNodeWithText("⏰ 임박 D-7").assertExists()

        // Consume from a row, then undo from the sheet.
        compose.onNodeWithText("😋 다 먹었어요").performClick()
        // The sheet message confirms the consume through the UI before the store is polled.
        compose.onNodeWithText("😋 소비 완료로 정리됨").assertExists()
        ProductTestDevice.waitFor("consume") { status(soap) == ItemStatus.USED }
        // The sheet's ✕ undoes the consume, and the sheet must then be gone.
        compose.onNodeWithText("✕").performClick()
        ProductTestDevice.waitFor("undo") { status(soap) == ItemStatus.ACTIVE }
        compose.onNodeWithText("✕").assertDoesNotExist()

        // Discard from the opened deck; the sheet's link goes to Coupang.
        compose.onNodeWithText("물티슈").performClick()
        // onFirst picks the first discard button among the two wipes in the deck.
        compose.onAllNodesWithText("🗑️ 버렸어요").onFirst().performClick()
        compose.onNodeWithText("🗑️ 기한 경과 정리 완료").assertExists()
        ProductTestDevice.waitFor("discard") { status(wipesA) == ItemStatus.DISCARDED }
        compose.onNodeWithText("재구매 버튼 클릭해 미리 뽑아두기").performClick()
        // nextStartedActivity takes the intent that the link click started from Robolectric's
        // shadow of the application.
        val link = shadowOf(RootDevice.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString.orEmpty().contains("coupang"))

        // Delete from a row; the snackbar's undo brings it back.
        compose.onAllNodesWithText("삭제").onFirst().performClick()
        // A delete removes the row from repo.all(), so status turns null rather than changing to
        // another status.
        ProductTestDevice.waitFor("delete") { status(soap) == null }
        // waitUntil polls the semantics tree for up to 10 seconds until the snackbar's undo action
        // appears.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("되돌리기").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("되돌리기").performClick()
        ProductTestDevice.waitFor("restore") { status(soap) == ItemStatus.ACTIVE }
        // The restored product has to reappear on screen as well as in the store.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("주방 세제").fetchSemanticsNodes().isNotEmpty() }
        // The undone delete leaves nothing in the trash.
        assertTrue(TrashManager.getTrash(RootDevice.app, AccountSession.scope(RootDevice.app)).none { it.product.id == soap.id })

        // Staples: ticking one that ran out stores it, and it shows as owned.
        compose.onAllNodesWithText("상비템", substring = true).onFirst().performClick()
        // The unmerged tree keeps the toggle and its sibling 간장 text as separate nodes, so the
        // matcher can pair them.
        compose.onNode(isToggleable() and hasAnySibling(hasText("간장")), useUnmergedTree = true).performClick()
        // Ticking the out-of-stock staple saves a product named 간장, and that repository change is
        // what this waits for.
        ProductTestDevice.waitFor("staple quick add") { Repository(RootDevice.app).use { repo -> repo.all().any { it.name == "간장" } } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("보유 1개", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
