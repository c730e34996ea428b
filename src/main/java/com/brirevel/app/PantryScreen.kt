/*
 * Renders the pantry screen. It takes the full product list and the category and expiry filters
 * owned by the caller, derives filtered, grouped and sorted views with remember, and shows one of
 * three bodies based on the view mode: a staples checklist, a list grouped by date, or a category
 * hub or detail list. Search, storage, sort and child-only filters live here in rememberSaveable
 * state, while category and expiry changes go back to the caller through callbacks. A last-checked
 * timestamp in shared preferences marks newer products as new, and checkAll advances it. A
 * highlight id moves the screen to the product's category, scrolls to its row and is cleared after
 * a delay.
 */
package com.brirevel.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// ── 분류별 헤더 색과 배경 ──

// 최상단 헤더를 맨 아래까지 물들이지 않고, 아주 옅은 색이 상단에서만 서서히 퍼지는 수준입니다.
// 상단 틴트·중간 틴트 — 카테고리별로 쓰는 색
fun pantryCategoryTopTint(categoryLabel: String?): Color = when (categoryLabel) {
    // Only the four category labels get a tint. Any other label, including null and "전체", falls
    // back to canvas.
    Category.FOOD.label -> Color(0xFFEBF6EF)
    Category.MEDICINE.label -> Color(0xFFE4F2FD)
    Category.COSMETIC.label -> Color(0xFFFAF1F5)
    Category.OTHER.label -> Color(0xFFF7F4ED)
    else -> canvas
}

/**
 * This is the second gradient stop, drawn at 28% of the height below the top tint. It uses the
 * same fallback to canvas.
 */
private fun pantryCategoryMidTint(categoryLabel: String): Color = when (categoryLabel) {
    Category.FOOD.label -> Color(0xFFF5FAF6)
    Category.MEDICINE.label -> Color(0xFFF2F8FD)
    Category.COSMETIC.label -> Color(0xFFFDF7FA)
    Category.OTHER.label -> Color(0xFFFAF8F4)
    else -> canvas
}

// 상단 헤더 영역에 그리는 분류별 일러스트 배경 리소스 ID
private fun pantryCategoryBannerRes(category: Category): Int = when (category) {
    // This when has no else branch, so it must cover every Category entry. A new entry will not
    // compile until it has a banner here.
    Category.FOOD -> R.drawable.bg_pantry_food
    Category.MEDICINE -> R.drawable.bg_pantry_medicine
    Category.COSMETIC -> R.drawable.bg_pantry_cosmetic
    Category.OTHER -> R.drawable.bg_pantry_living
}

@Composable
fun PantryScreen(
    products: List<Product>,
    leadDays: Int = 3,
    family: FamilyGroup? = null,
    categoryFilter: String? = null,
    onCategoryFilterChange: (String) -> Unit = {},
    expiryFilter: String? = null,
    onExpiryFilterChange: (String) -> Unit = {},
    onOpenDetail: (String) -> Unit,
    onConsume: ((Product) -> Unit)? = null,
    onDiscard: ((Product) -> Unit)? = null,
    onDelete: (Product) -> Unit,
    onAdd: () -> Unit = {},
    highlightProductId: String? = null,
    highlightProductIds: Set<String> = emptySet(),
    onHighlightShown: () -> Unit = {},
    onOpenTrash: () -> Unit = {},
    viewMode: String = "보관함",
    onQuickAddProduct: ((String, Category, Storage, LocalDate, Int) -> Unit)? = null,
    onViewModeChange: ((String) -> Unit)? = null,
    onCaptureStaple: ((String) -> Unit)? = null,
) {
    // The caller keeps the filters as nullable state (null before any choice) and opens products
    // by id; inside, "전체" stands for no filter and rows hand over the product.
    val selectedCategory = categoryFilter ?: "전체"
    val onCategoryChanged = onCategoryFilterChange
    // This local value shadows the nullable parameter. From here on, expiryFilter is never null,
    // and "전체" means no expiry filter.
    val expiryFilter = expiryFilter ?: "전체"
    val onExpiryFilterChanged = onExpiryFilterChange
    // Rows pass in the whole Product, but the caller opens the detail screen by id only.
    val onOpen: (Product) -> Unit = { onOpenDetail(it.id) }
    val onClearHighlight = onHighlightShown
    // This keeps the caller's value, because the local viewMode var below shadows the parameter
    // name.
    val initialViewMode = viewMode
    val onViewModeChanged = onViewModeChange
    // The caller's staple target is the staple's id, which the add flow looks up and extends.
    val onStartCaptureForStaple: ((StapleItem) -> Unit)? = onCaptureStaple?.let { capture -> { staple -> capture(staple.id) } }
    val context = LocalContext.current
    // This is remembered so the same SharedPreferences handle is reused across recompositions. It
    // holds the last-checked time.
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }

    // The trash count is collected from TrashManager's flow. Only the category detail list uses
    // it.
    val trashCount by TrashManager.trashCount.collectAsState()
    val search = rememberSaveable { mutableStateOf("") }
    val storage = rememberSaveable { mutableStateOf("전체") }
    // An empty string sorts by ascending expiry. "최신순" sorts by descending createdAt, both here
    // and in pantryItems.
    val sortOrder = rememberSaveable { mutableStateOf("") }
    val onlyChild = rememberSaveable { mutableStateOf(false) }
    // The caller starts with a blank mode, which means the 보관함 view.
    var viewMode by rememberSaveable { mutableStateOf(initialViewMode.ifBlank { "보관함" }) }
    // The date is stored as an ISO string so it can be saved. Null means no receipt dialog. The
    // value is parsed again where the dialog is shown.
    var inspectingDate by rememberSaveable { mutableStateOf<String?>(null) }

    // This is keyed on the caller's value, so it runs only when that value changes. A blank value
    // never overrides a mode the user picked locally.
    LaunchedEffect(initialViewMode) {
        if (initialViewMode.isNotBlank() && initialViewMode != viewMode) viewMode = initialViewMode
    }

    // This reports every local mode change to the caller, including the first composition.
    LaunchedEffect(viewMode) {
        onViewModeChanged?.invoke(viewMode)
    }

    // The detail list shows only in the storage view when a category, expiry filter or search
    // narrows it. A storage or child-only filter alone keeps the hub.
    val isCategoryListMode = viewMode == "보관함" && (selectedCategory != "전체" || expiryFilter != "전체" || search.value.isNotBlank())
    
    // This returns from the detail list to the hub. The two handlers are never enabled together,
    // because one needs the "보관함" mode and the other needs any other mode.
    BackHandler(enabled = isCategoryListMode) {
        onCategoryChanged("전체")
        onExpiryFilterChanged("전체")
        search.value = ""
    }
    
    // Back from the staples or date view returns to the storage view.
    BackHandler(enabled = viewMode != "보관함") {
        viewMode = "보관함"
    }

    // This is read once per composition. The default of 0L makes every product with a positive
    // createdAt count as new on first use.
    var lastChecked by remember { mutableLongStateOf(prefs.getLong("last_checked_shopping_time", 0L)) }
    // The predicate is rebuilt only when lastChecked changes, which in turn makes hasNew
    // recompute.
    val isNew = remember(lastChecked) { { p: Product -> p.createdAt > lastChecked } }
    val hasNew = remember(products, isNew) { products.any(isNew) }
    // checkAll stores the larger of the clock and the newest createdAt. Example: if the clock is
    // 1000 and the newest product is 1200, it stores 1200. That product is then not new, because
    // 1200 > 1200 is false.
    val checkAll = {
        val now = maxOf(System.currentTimeMillis(), products.maxOfOrNull { it.createdAt } ?: 0L)
        prefs.edit().putLong("last_checked_shopping_time", now).apply()
        lastChecked = now
    }

    // Changing the category resets the storage filter. This also runs on first composition, so a
    // restored storage choice is reset as well.
    LaunchedEffect(selectedCategory) {
        storage.value = "전체"
    }

    // Only products with a positive createdAt are considered. The list holds the products from the
    // newest registered date, and only if that date is at most 7 days before today. If the newest
    // date is 10 days old, the list is empty.
    val shoppingDateList = remember(products) {
        val shoppicks = products.filter { it.createdAt > 0L }
        if (shoppicks.isEmpty()) emptyList()
        else {
            val latestDate = shoppicks.maxOf { it.registeredDate() }
            if (ChronoUnit.DAYS.between(latestDate, LocalDate.now()) <= 7) shoppicks.filter { it.registeredDate() == latestDate } else emptyList()
        }
    }

    val query = search.value
    // The date view applies the search only. Groups are keyed by registered date, with the newest
    // date first.
    val byDate = remember(products, query) {
        val filteredByDate = products.filter {
            query.isBlank() || it.name.contains(query, true) || it.subCategory.contains(query, true) || it.note.contains(query, true)
        }
        filteredByDate.groupBy { it.registeredDate() }.toSortedMap(compareByDescending { it })
    }

    // Counts are taken over all products and ignore every filter. A category with no products has
    // no key in the map.
    val categoryCounts = remember(products) {
        val map = HashMap<Category, Int>(Category.entries.size)
        products.forEach { map[it.category] = (map[it.category] ?: 0) + 1 }
        map
    }

    // Every filter value is a remember key, so any change recomputes the list. The search matches
    // name, subCategory or note, ignoring case. Category and storage match by label.
    val filtered = remember(products, query, selectedCategory, storage.value, onlyChild.value, expiryFilter, leadDays, sortOrder.value) {
        products
            .filter {
                (query.isBlank() || it.name.contains(query, true) || it.subCategory.contains(query, true) || it.note.contains(query, true)) &&
                        (selectedCategory == "전체" || it.category.label == selectedCategory) &&
                        (storage.value == "전체" || it.storage.label == storage.value) &&
                        (!onlyChild.value || it.isChild)
            }
            .filter {
                // "임박" keeps items with daysLeft from 0 to leadDays, inclusive. With leadDays 3,
                // that is 0, 1, 2 or 3 days. "경과" keeps items whose expiry has passed.
                when (expiryFilter) {
                    "임박" -> it.daysLeft() in 0..leadDays
                    "경과" -> it.daysLeft() < 0
                    else -> true
                }
            }
            .let { list: List<Product> ->
                if (sortOrder.value == "최신순") {
                    list.sortedByDescending { it.createdAt }
                } else {
                    list.sortedBy { it.expiry }
                }
            }
    }

    // Products are grouped by category plus trimmed, lowercased name, so "Milk " and "milk" in one
    // category share a group. Example: expiries A, A and B give a Stacked item with three
    // products, a count of 2, and the A product as the earliest. A group with a single expiry
    // becomes a Single item.
    val pantryItems = remember(filtered, sortOrder.value) {
        filtered.groupBy { "${it.category.name}_${it.name.trim().lowercase()}" }.values.map { group: List<Product> ->
            val expires = group.map { it.expiry }.distinct()
            if (expires.size <= 1) {
                PantryItem.Single(group.minByOrNull { it.expiry } ?: group.first())
            } else {
                val sorted = group.sortedBy { it.expiry }
                val first = sorted.first()
                PantryItem.Stacked("${first.category.name}_${first.name.trim().lowercase()}", first.name, first.category, sorted, expires.size, first)
            }
        }.let { list: List<PantryItem> ->
            if (sortOrder.value == "최신순") {
                // In newest-first order, a stack ranks by its newest member.
                list.sortedByDescending {
                    when (it) {
                        is PantryItem.Single -> it.product.createdAt
                        is PantryItem.Stacked -> it.products.maxOfOrNull { p -> p.createdAt } ?: 0L
                    }
                }
            } else {
                // Otherwise, a stack ranks by its earliest expiry.
                list.sortedBy {
                    when (it) {
                        is PantryItem.Single -> it.product.expiry
                        is PantryItem.Stacked -> it.earliestProduct.expiry
                    }
                }
            }
        }
    }

    // An unparseable date leaves inspectingDate set but shows no dialog. Closing the dialog and
    // opening a product from it both run checkAll and clear the date first.
    inspectingDate?.let { dateStr ->
        val date = try { LocalDate.parse(dateStr) } catch (_: Exception) { null }
        if (date != null) {
            GroceryReceiptDialog(
                date = date,
                products = products.filter { it.registeredDate() == date },
                { checkAll(); inspectingDate = null },
                { product -> checkAll(); inspectingDate = null; onOpen(product) },
            )
        }
    }

    // This list state is shared by the date list and the detail list, so scrolling here targets
    // whichever one is shown.
    val listState = rememberLazyListState()
    // The effect is keyed on pantryItems and selectedCategory as well, so it runs twice. When the
    // first pass finds the category is "전체", it selects the target's category and returns. The
    // recomposition then reruns the effect, and that pass scrolls to the row.
    LaunchedEffect(highlightProductId, pantryItems, selectedCategory) {
        val targetId = highlightProductId ?: return@LaunchedEffect
        if (viewMode != "보관함") viewMode = "보관함"
        if (selectedCategory == "전체") {
            val targetInAll = products.firstOrNull { it.id == targetId || it.id in highlightProductIds }
            if (targetInAll != null) {
                onCategoryChanged(targetInAll.category.label)
                return@LaunchedEffect
            }
        }

        // A Stacked row counts as a match if any of its products is the target or is in
        // highlightProductIds.
        val exactIndex = pantryItems.indexOfFirst {
            when (it) {
                is PantryItem.Single -> it.product.id == targetId || it.product.id in highlightProductIds
                is PantryItem.Stacked -> it.products.any { p -> p.id == targetId || p.id in highlightProductIds }
            }
        }
        // Example: with 8 items and exactIndex 6, the scroll index is 2 + 6 + 1 = 9. With
        // exactIndex 3, it is 2 + 3 = 5.
        if (exactIndex >= 0) {
            val itemCount = pantryItems.size
            // 목록 앞의 헤더 두 칸, 다섯 번째 항목 뒤에 끼는 광고 한 칸만큼 건너뜀
            val headerOffset = 2
            val adOffset = if (itemCount >= 5 && exactIndex >= 5) 1 else 0
            val scrollIndex = (headerOffset + exactIndex + adOffset).coerceAtLeast(0)
            delay(180) // 분류 전환/레이아웃이 안정된 뒤 스크롤
            listState.animateScrollToItem(scrollIndex)
        }
    }
    // The highlight is cleared 4.5 seconds later. A new id restarts the effect, which cancels the
    // earlier timer.
    LaunchedEffect(highlightProductId) {
        if (highlightProductId != null) {
            delay(4500)
            onClearHighlight()
        }
    }

    // This is null outside the storage view, under "전체", or for an unknown label. Null makes the
    // tints fade to canvas and the header art go blank.
    val categoryScope: Category? = if (viewMode == "보관함") Category.entries.find { it.label == selectedCategory } else null

    // Both tints move toward their target over 320 ms. This keeps category switches from jumping
    // in color.
    val topTint by animateColorAsState(
        targetValue = categoryScope?.let { pantryCategoryTopTint(it.label) } ?: canvas,
        animationSpec = tween(320),
        label = "pantryTopTint",
    )
    val midTint by animateColorAsState(
        targetValue = categoryScope?.let { pantryCategoryMidTint(it.label) } ?: canvas,
        animationSpec = tween(320),
        label = "pantryMidTint",
    )
    val expanded = rememberIsExpandedScreen()

    // The gradient reaches plain canvas at 62% of the height, so the tint shows only near the top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0.0f to topTint,
                    0.28f to midTint,
                    0.62f to canvas,
                    1.0f to canvas,
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The banner crossfades over 280 ms when categoryScope changes. A null scope draws
        // nothing. On expanded screens, the banner is capped at 520 dp and pinned to the top end.
        Crossfade(
            targetState = categoryScope,
            modifier = Modifier
                .then(if (expanded) Modifier.widthIn(max = 520.dp).fillMaxWidth() else Modifier.fillMaxWidth())
                .height(148.dp)
                .align(if (expanded) Alignment.TopEnd else Alignment.TopCenter),
            animationSpec = tween(280),
            label = "pantryHeaderArt",
        ) { scope ->
            scope?.let { category ->
                Image(
                    painter = painterResource(id = pantryCategoryBannerRes(category)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // On expanded screens, the column centers its children, and the header and content are
        // capped at 920 dp.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (expanded) Alignment.CenterHorizontally else Alignment.Start
        ) {
            Box(
                modifier = (if (expanded) Modifier.widthIn(max = 920.dp) else Modifier).fillMaxWidth(),
            ) {
                // Leaving the date view through the header runs checkAll, so products seen there
                // stop being new. onBackToHub does the same reset as the back handler.
                PantryTopHeader(
                    viewMode = viewMode,
                    onViewModeChange = { mode ->
                        if (viewMode == "날짜별" && mode != "날짜별") checkAll()
                        viewMode = mode
                    },
                    selectedCategory = selectedCategory,
                    expiryFilter = expiryFilter,
                    isSearching = query.isNotBlank(),
                    leadDays = leadDays,
                    onBackToHub = {
                        onCategoryChanged("전체")
                        onExpiryFilterChanged("전체")
                        search.value = ""
                    },
                    onCategoryChanged = onCategoryChanged,
                    categoryCounts = categoryCounts,
                    totalProductCount = products.size,
                    filteredProductCount = filtered.size,
                    hasNew = hasNew
                )
            }

            // weight(1f) gives the body all the height left under the header.
            val contentModifier = if (expanded) {
                Modifier
                    .weight(1f)
                    .widthIn(max = 920.dp)
                    .fillMaxWidth()
            } else {
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
            }

            // The else branch handles "보관함" and any other mode string.
            when (viewMode) {
                "상비템" -> {
                    Box(contentModifier.padding(horizontal = 22.dp)) {
                        // When onQuickAddProduct is null, a quick add does nothing.
                        StaplesChecklistView(
                            products = products,
                            onItemClick = onOpen,
                            onQuickAdd = { name, cat, stor, exp, qty -> onQuickAddProduct?.invoke(name, cat, stor, exp, qty) },
                            onStartCaptureForStaple = onStartCaptureForStaple
                        )
                    }
                }
                "날짜별" -> {
                    // The two trailing positional lambdas handle a date tap and a product tap.
                    // Both run checkAll first.
                    PantryDateModeList(
                        modifier = contentModifier,
                        listState = listState,
                        shoppingDateList = shoppingDateList,
                        byDate = byDate,
                        hasNew = hasNew,
                        query = query,
                        onQueryChange = { search.value = it },
                        isNew = isNew,
                        { dateStr -> checkAll(); inspectingDate = dateStr },
                        { product -> checkAll(); onOpen(product) },
                    )
                }
                else -> {
                    // The hub is shown whenever no category, expiry filter or search is active.
                    if (!isCategoryListMode) {
                        PantryCategoryHubList(
                            modifier = contentModifier,
                            products = products,
                            leadDays = leadDays,
                            query = query,
                            onQueryChange = { search.value = it },
                            onExpiryFilterChanged = onExpiryFilterChanged,
                            onlyChild = onlyChild.value,
                            onOnlyChildChanged = { onlyChild.value = it },
                            onCategoryChanged = onCategoryChanged
                        )
                    } else {
                        // onClearFilters keeps the category. If the category is "전체", clearing
                        // also turns off isCategoryListMode and returns to the hub. onToggleSort
                        // switches between "" and "최신순".
                        PantryCategoryDetailList(
                            modifier = contentModifier,
                            listState = listState,
                            products = products,
                            filtered = filtered,
                            pantryItems = pantryItems,
                            selectedCategory = selectedCategory,
                            leadDays = leadDays,
                            trashCount = trashCount,
                            query = query,
                            onQueryChange = { search.value = it },
                            sortOrder = sortOrder.value,
                            onToggleSort = { sortOrder.value = if (sortOrder.value == "최신순") "" else "최신순" },
                            expiryFilter = expiryFilter,
                            onExpiryFilterChanged = onExpiryFilterChanged,
                            onlyChild = onlyChild.value,
                            onToggleOnlyChild = { onlyChild.value = !onlyChild.value },
                            storage = storage.value,
                            onStorageChanged = { storage.value = it },
                            onClearFilters = {
                                search.value = ""
                                storage.value = "전체"
                                onlyChild.value = false
                                onExpiryFilterChanged("전체")
                            },
                            family = family,
                            highlightProductId = highlightProductId,
                            highlightProductIds = highlightProductIds,
                            onClearHighlight = onClearHighlight,
                            isNew = isNew,
                            onCheckAll = checkAll,
                            onOpenTrash = onOpenTrash,
                            onAdd = onAdd,
                            onOpen = onOpen,
                            onConsume = onConsume,
                            onDiscard = onDiscard,
                            onDelete = onDelete
                        )
                    }
                }
            }
        }
    }
}
