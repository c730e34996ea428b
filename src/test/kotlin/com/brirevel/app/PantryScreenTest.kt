/*
 * Tests PantryScreen on a bare ComponentActivity, without the app shell, passing the products in
 * as a plain list. The show helper keeps view mode, category, expiry filter and highlight ids in
 * remembered Compose state and feeds each change callback back into that state. Taps therefore
 * move the screen between the hub, the category list, date mode and staples. The back helper sends
 * presses to the activity's back dispatcher and waits for idle. The staples test composes the
 * screen itself, with a state list so quick adds recompose it, and reads StaplesRepository
 * directly to check what was stored.
 */
package com.brirevel.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PantryScreenTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ComponentActivity
    /**
     * today is taken once per test instance, so the product expiries and the expected 365-day
     * staple expiry share one base date.
     */
    private val today = LocalDate.now()

    /**
     * Raises the Espresso master idling timeout to 30 seconds before each test.
     */
    @Before fun timeouts() = IdlingPolicies.setMasterPolicyTimeout(30, TimeUnit.SECONDS)

    /**
     * ageMs moves createdAt that many milliseconds into the past, which gives newest-first
     * ordering a fixed result: in the search test 아기 로션 (0) is newest, then 두부 (1 000), 우유 (3 000)
     * and 요거트 (5 000).
     */
    private fun product(name: String, days: Long, category: Category = Category.FOOD, isChild: Boolean = false, ageMs: Long = 0) =
        Product(name = name, category = category, expiry = today.plusDays(days), isChild = isChild, createdAt = System.currentTimeMillis() - ageMs)

    /** Holds the pantry's state the way ExpiryApp.kt does and composes the screen with its call. */
    private fun show(
        products: List<Product>,
        highlight: String? = null,
        onQuickAdd: ((String, Category, Storage, LocalDate, Int) -> Unit)? = null,
        onCaptureStaple: (String) -> Unit = {},
    ) {
        // Each call builds a new activity, and back() uses this reference to reach its dispatcher.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            var mode by remember { mutableStateOf("") }
            var category by remember { mutableStateOf<String?>(null) }
            var expiry by remember { mutableStateOf<String?>(null) }
            // Both highlight states start from the argument, and onHighlightShown clears both, so
            // the mark is shown only once.
            var highlightId by remember { mutableStateOf(highlight) }
            var highlightIds by remember { mutableStateOf(setOfNotNull(highlight)) }
            PantryScreen(
                products = products,
                viewMode = mode,
                onViewModeChange = { mode = it },
                categoryFilter = category,
                onCategoryFilterChange = { category = it },
                expiryFilter = expiry,
                onExpiryFilterChange = { expiry = it },
                highlightProductId = highlightId,
                highlightProductIds = highlightIds,
                onHighlightShown = {
                    highlightId = null
                    highlightIds = emptySet()
                },
                onOpenDetail = {},
                onDelete = {},
                onQuickAddProduct = onQuickAdd,
                onCaptureStaple = onCaptureStaple,
            )
        }
    }

    private fun back() {
        // Back goes through the dispatcher so PantryScreen's own back handling decides the step,
        // for example from a category list back to the hub. waitForIdle lets the recomposition
        // finish before the next assertion.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun hubCategoryListBackDateModeAndStaples() {
        // The two products are in different categories, so the hub shows both category cards and
        // the FOOD list shows one product and hides the other.
        show(listOf(product("우유", 5), product("감기약", 30, Category.MEDICINE)))
        compose.onNodeWithText("우리 집 보관함").assertIsDisplayed()
        compose.onNodeWithText("약품").assertIsDisplayed()

        compose.onNodeWithText("식품").performClick()
        compose.onNodeWithText("우유").assertIsDisplayed()
        compose.onNodeWithText("감기약").assertDoesNotExist()
        compose.onNodeWithText("총 1개의 식품 제품이 표시되고 있어요").assertIsDisplayed()

        back()
        compose.onNodeWithText("우유").assertDoesNotExist()
        compose.onNodeWithText("약품").assertIsDisplayed()

        // Date mode groups all products by registration date, whatever their category.
        compose.onNodeWithText("날짜별", substring = true).performClick()
        compose.onNodeWithText("전체 2개 제품을 등록한 날짜별로 묶어 보여드려요").assertIsDisplayed()
        compose.onNodeWithText("최근 장보기", substring = true).assertIsDisplayed()
        compose.onNodeWithText("감기약").assertIsDisplayed()

        compose.onNodeWithText("상비템", substring = true).performClick()
        // No staple has been added in this test, so the staples mode starts empty.
        compose.onNodeWithText("상비템이 아직 없어요").assertIsDisplayed()
        back()
        compose.onNodeWithText("우리 집 보관함").assertIsDisplayed()
    }

    @Test
    fun searchExpiryFiltersChildOnlyNewestFirstAndEmptyResult() {
        // The expiries are 2, 20, -1 and 100 days: 우유 is within D-3, 요거트 is already past, and only
        // 요거트 and 아기 로션 carry the child flag.
        show(
            listOf(
                product("우유", 2, ageMs = 3_000),
                product("두부", 20, ageMs = 1_000),
                product("요거트", -1, isChild = true, ageMs = 5_000),
                product("아기 로션", 100, Category.COSMETIC, isChild = true),
            ),
        )
        // The search field is the only node with a set-text action here.
        compose.onNode(hasSetTextAction()).performTextInput("우유")
        compose.onNodeWithText("전체 보관함에서 조건에 맞는 1개 제품").assertIsDisplayed()
        compose.onNodeWithText("두부").assertDoesNotExist()
        back()

        // The imminent chip counts only 우유, at 2 days, while 요거트 at -1 shows under the 경과 filter
        // instead.
        compose.onNodeWithText("⏰ 임박 1").performClick()
        compose.onNodeWithText("전 카테고리 D-3 이내 임박 제품 1개").assertIsDisplayed()
        compose.onNodeWithText("우유").assertIsDisplayed()
        compose.onNodeWithText("⚠️ 경과").performClick()
        compose.onNodeWithText("요거트").assertIsDisplayed()
        compose.onNodeWithText("우유").assertDoesNotExist()
        back()

        // The child-only chip limits the FOOD list to child products, so 요거트 shows and 두부 does
        // not. Tapping the chip a second time clears it.
        compose.onNodeWithText("👶 아이 전용").performClick()
        compose.onNodeWithText("식품").performClick()
        compose.onNodeWithText("요거트").assertIsDisplayed()
        compose.onNodeWithText("두부").assertDoesNotExist()
        compose.onNodeWithText("👶 아이 전용").performClick()
        // After this tap the rows run 두부, 우유, 요거트, which is createdAt newest first (ages 1 000, 3
        // 000 and 5 000 ms). Expiry order would be the reverse, 요거트, 우유, 두부.
        compose.onNodeWithText("⏳ 기한순").performClick()
        // boundsInRoot.top gives each row's vertical position, so a list already equal to its
        // sorted copy means the rows are drawn top to bottom in this order.
        val tops = listOf("두부", "우유", "요거트").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)

        compose.onNode(hasSetTextAction()).performTextInput("없는 제품")
        compose.onNodeWithText("조건에 맞는 제품이 없어요").assertIsDisplayed()
    }

    @Test
    fun aHighlightedProductIsScrolledToAndMarked() {
        // Twenty products 3 days apart make the list long enough that the first row leaves the
        // screen once the 18th is scrolled into view.
        val products = (1..20).map { product("제품 $it", it.toLong() * 3) }
        // products[17] is 제품 18.
        show(products, highlight = products[17].id)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("📍 확인").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("제품 18").assertIsDisplayed()
        compose.onNodeWithText("📍 확인").assertIsDisplayed()
        // 제품 1 not existing means the list has scrolled so far that the first row is no longer
        // composed.
        compose.onNodeWithText("제품 1").assertDoesNotExist()

        // The mark is cleared after 4.5 s.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("📍 확인").fetchSemanticsNodes().isEmpty() }
        // The row stays on screen after its mark is cleared.
        compose.onNodeWithText("제품 18").assertIsDisplayed()
    }

    // Robolectric hangs a dialog holding a text field on screens wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h1400dp")
    @Test
    fun staplesPresetsCheckOffCustomAndCapture() {
        // A state list makes each quick add through onQuickAddProduct recompose the screen, and
        // toList hands PantryScreen a snapshot on each composition.
        val products = mutableStateListOf<Product>()
        var captured: String? = null
        // The screen is composed here rather than through show, so it opens straight in 상비템 mode
        // and collects the added products.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            PantryScreen(
                products = products.toList(),
                viewMode = "상비템",
                onOpenDetail = {},
                onDelete = {},
                onQuickAddProduct = { name, category, storage, expiry, qty ->
                    products += Product(name = name, category = category, storage = storage, expiry = expiry, quantity = qty)
                },
                onCaptureStaple = { captured = it },
            )
        }
        compose.onNodeWithText("상비템이 아직 없어요").assertIsDisplayed()

        compose.onNodeWithText("프리셋에서 고르기").performClick()
        compose.onNodeWithText("간장").performClick()
        compose.onNodeWithText("1개 추가하기").performClick()

        // One staple with no matching product counts as run out.
        compose.onNodeWithText("1개 중 1개가 떨어졌어요").assertIsDisplayed()
        assertEquals(listOf("간장"), StaplesRepository.getAllStaples(app).map { it.name })

        // Ticking the staple calls onQuickAddProduct, and the check below expects PANTRY storage
        // and an expiry 365 days from today.
        compose.onNode(isToggleable() and hasAnySibling(hasText("간장")), useUnmergedTree = true).performClick()
        compose.onNodeWithText("1개 중 0개가 떨어졌어요").assertIsDisplayed()
        assertEquals(Storage.PANTRY to today.plusDays(365), products.single { it.name == "간장" }.let { it.storage to it.expiry })

        // Selects the 📷 button of the 간장 row: a node with a child showing the camera text and a
        // sibling showing the staple name.
        compose.onNode(hasAnyChild(hasText("📷 촬영")) and hasAnySibling(hasText("간장")), useUnmergedTree = true).performClick()
        // The add flow (AppDialogHost) looks the target up by id and names the staple from it.
        assertTrue(captured != null)
        // onCaptureStaple receives the staple's id, which must resolve to 간장 in the repository.
        assertEquals("간장", StaplesRepository.getAllStaples(app).find { it.id == captured }?.name)

        // A custom staple: the dialog refuses a blank name, and adds a named one.
        compose.onNodeWithText("＋ 직접 추가").performClick()
        // With an empty name the add button is disabled, and the next check shows that whitespace
        // alone keeps it disabled.
        compose.onNodeWithText("추가하기").assertIsNotEnabled()
        val nameField = compose.onNode(hasSetTextAction() and hasText("식재료 명칭"))
        nameField.performTextInput("  ")
        compose.onNodeWithText("추가하기").assertIsNotEnabled()
        // Replacement clears the two spaces rather than appending to them.
        nameField.performTextReplacement("참기름")
        compose.onNodeWithText("추가하기").performClick()
        compose.onNodeWithText("참기름").assertIsDisplayed()
        // Now two staples, and 참기름 has no product yet.
        compose.onNodeWithText("2개 중 1개가 떨어졌어요").assertIsDisplayed()
        assertEquals(setOf("간장", "참기름"), StaplesRepository.getAllStaples(app).map { it.name }.toSet())

        // A capture for a staple stores the product under its own name, which the add flow makes an alias.
        StaplesRepository.addAliasToStaple(app, StaplesRepository.getAllStaples(app).single { it.name == "참기름" }.id, "고소한 들기름")
        products += Product(name = "고소한 들기름", expiry = today.plusDays(90))
        compose.onNodeWithText("2개 중 0개가 떨어졌어요").assertIsDisplayed()
    }
}
