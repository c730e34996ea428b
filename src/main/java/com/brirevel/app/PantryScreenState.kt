/*
 * Wraps Compose state reads and writes in function values so the screen's handlers share one set
 * of setters, and creates the search, storage, sort, child-only, view-mode and receipt-date states
 * with their starting values. Of the handlers that take markAllChecked, most call it before any
 * other callback they receive. The exception is onViewModeSelected, which sets the view mode first
 * and then calls it only for the date mode. saveLastChecked keeps the last-checked time both in a
 * MutableLongState and in SharedPreferences, and it is later compared with each product's
 * createdAt. selectorAccentFor maps the chosen category, or no category, to four colours.
 */
package com.brirevel.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import kotlin.math.max

// Top-level helpers of the pantry screen: small state holders with their
// getters and setters, and the click and change handlers that update them, plus the accent colours
// chosen for each category.
private fun ignoreText(text: String) {}

private fun ignoreOtherText(text: String) {}

private fun ignoreFirstUnit() {}

private fun ignoreSecondUnit() {}

private val trashCountOf: (State<Int>) -> Int = { it.value }

private val createSearchState: () -> MutableState<String> = { mutableStateOf("") }

private val searchValue: (MutableState<String>) -> String = { it.value }

private val setSearch: (MutableState<String>, String) -> Unit = { state, value -> state.value = value }

/**
 * Starts with "전체", the same literal that clearAllFilters writes back, so a cleared storage filter
 * equals a fresh one.
 */
private val createStorageState: () -> MutableState<String> = { mutableStateOf("전체") }

private val storageValue: (MutableState<String>) -> String = { it.value }

private val setStorage: (MutableState<String>, String) -> Unit = { state, value -> state.value = value }

/**
 * Starts at "기한순". toggleSortOrder turns that value into "최신순" and any other value back into
 * "기한순".
 */
private val createSortState: () -> MutableState<String> = { mutableStateOf("기한순") }

private val sortValue: (MutableState<String>) -> String = { it.value }

private val setSort: (MutableState<String>, String) -> Unit = { state, value -> state.value = value }

private val createChildOnlyState: () -> MutableState<Boolean> = { mutableStateOf(false) }

private val childOnlyValue: (MutableState<Boolean>) -> Boolean = { it.value }

private val setChildOnly: (MutableState<Boolean>, Boolean) -> Unit = { state, value -> state.value = value }

/**
 * Unlike the other states, the starting view mode comes from the caller instead of a fixed
 * literal.
 */
private val createViewModeState: (String) -> MutableState<String> = { initialViewMode -> mutableStateOf(initialViewMode) }

private val viewModeValue: (MutableState<String>) -> String = { it.value }

private val setViewMode: (MutableState<String>, String) -> Unit = { state, value -> state.value = value }

/**
 * A null value means no receipt date is being inspected. selectReceiptDate sets a date, and the
 * clear and open handlers set it back to null.
 */
private val createInspectingDateState: () -> MutableState<String?> = { mutableStateOf<String?>(null) }

private val inspectingDateValue: (MutableState<String?>) -> String? = { it.value }

private val setInspectingDate: (MutableState<String?>, String?) -> Unit = { state, value -> state.value = value }

/**
 * Resets category and expiry through the caller's callbacks and empties the search text. Storage
 * and child-only states stay unchanged.
 */
private val resetFilters: ((String) -> Unit, (String) -> Unit, MutableState<String>) -> Unit = { onCategoryChanged, onExpiryFilterChanged, search ->
    onCategoryChanged("전체")
    onExpiryFilterChanged("전체")
    setSearch(search, "")
}

private val selectStoredViewMode: (MutableState<String>) -> Unit = { viewMode -> setViewMode(viewMode, "보관함") }

private val lastCheckedValue: (MutableLongState) -> Long = { it.longValue }

private val setLastChecked: (MutableLongState, Long) -> Unit = { state, value -> state.longValue = value }

// Before the first check, fall back to the product's own "recently added" rule.
private val isNewSinceLastCheck: (MutableLongState, Product) -> Boolean = { lastChecked, product ->
    product.createdAt > 0L && if (lastCheckedValue(lastChecked) == 0L) product.isRecentlyAdded() else product.createdAt > lastCheckedValue(lastChecked)
}

/**
 * Takes the later of the current time and the newest positive createdAt. For example, now = 1000
 * with a newest product at 1500 stores 1500, so that product is not counted as new again. If no
 * product has a positive createdAt, now is used. The value goes into the state and under
 * "last_checked_shopping_time"; apply writes the preference asynchronously.
 */
private val saveLastChecked: (List<Product>, SharedPreferences, MutableLongState) -> Unit = { products, prefs, lastChecked ->
    val now = System.currentTimeMillis()
    val maxCreated = products.filter { it.createdAt > 0L }.maxOfOrNull { it.createdAt } ?: now
    val checkedTime = max(now, maxCreated)
    setLastChecked(lastChecked, checkedTime)
    prefs.edit().putLong("last_checked_shopping_time", checkedTime).apply()
}

/**
 * Clears the inspected date before marking, so the receipt view closes even if markAllChecked
 * changes other state.
 */
private val clearReceiptAndMarkChecked: (() -> Unit, MutableState<String?>) -> Unit = { markAllChecked, inspectingReceiptDate ->
    setInspectingDate(inspectingReceiptDate, null)
    markAllChecked()
}

/**
 * Order is fixed: inspected date cleared, items marked checked, then onOpen receives the product.
 */
private val openProductAndMarkChecked: (() -> Unit, (Product) -> Unit, MutableState<String?>, Product) -> Unit = { markAllChecked, onOpen, inspectingReceiptDate, product ->
    setInspectingDate(inspectingReceiptDate, null)
    markAllChecked()
    onOpen(product)
}

private val readTopTint: (State<Color>) -> Color = { it.value }

private val readMidTint: (State<Color>) -> Color = { it.value }

/**
 * The mode is stored for every value, but only "날짜별" also marks all items as checked.
 */
private val onViewModeSelected: (() -> Unit, MutableState<String>, String) -> Unit = { markAllChecked, viewMode, mode ->
    setViewMode(viewMode, mode)
    if (mode == "날짜별") markAllChecked()
}

private val resetAllFilters: ((String) -> Unit, (String) -> Unit, MutableState<String>) -> Unit = { onCategoryChanged, onExpiryFilterChanged, search ->
    onCategoryChanged("전체")
    onExpiryFilterChanged("전체")
    setSearch(search, "")
}

/**
 * The safe call drops the submission silently when no quick-add callback is supplied.
 */
private val submitQuickAdd: (((String, Category, Storage, LocalDate, Int) -> Unit)?, String, Category, Storage, LocalDate, Int) -> Unit = { onQuickAddProduct, name, cat, stor, exp, qty ->
    onQuickAddProduct?.invoke(name, cat, stor, exp, qty)
}

private val updateSearchText: (MutableState<String>, String) -> Unit = { search, text -> setSearch(search, text) }

private val selectReceiptDate: (() -> Unit, MutableState<String?>, String) -> Unit = { markAllChecked, inspectingReceiptDate, dateStr ->
    setInspectingDate(inspectingReceiptDate, dateStr)
    markAllChecked()
}

/**
 * Unlike openProductAndMarkChecked, this leaves any inspected receipt date in place.
 */
private val openProduct: (() -> Unit, (Product) -> Unit, Product) -> Unit = { markAllChecked, onOpen, prod ->
    markAllChecked()
    onOpen(prod)
}

private val updateSearchQuery: (MutableState<String>, String) -> Unit = { search, text -> setSearch(search, text) }

private val setChildOnlyFilter: (MutableState<Boolean>, Boolean) -> Unit = { childOnlyFilter, value -> setChildOnly(childOnlyFilter, value) }

private val updateSearchInput: (MutableState<String>, String) -> Unit = { search, text -> setSearch(search, text) }

/**
 * A value of "기한순" becomes "최신순", and every other value, including an unexpected one, becomes
 * "기한순".
 */
private val toggleSortOrder: (MutableState<String>) -> Unit = { sortOrder -> setSort(sortOrder, if (sortValue(sortOrder) == "기한순") "최신순" else "기한순") }

private val toggleChildOnly: (MutableState<Boolean>) -> Unit = { childOnlyFilter -> setChildOnly(childOnlyFilter, !childOnlyValue(childOnlyFilter)) }

private val setStorageFilter: (MutableState<String>, String) -> Unit = { selectedStorage, text -> setStorage(selectedStorage, text) }

/**
 * Empties search, sets storage and expiry to "전체" and turns child-only off. The category selection
 * is not touched.
 */
private val clearAllFilters: ((String) -> Unit, MutableState<String>, MutableState<String>, MutableState<Boolean>) -> Unit = { onExpiryFilterChanged, search, selectedStorage, childOnlyFilter ->
    setSearch(search, "")
    setStorage(selectedStorage, "전체")
    setChildOnly(childOnlyFilter, false)
    onExpiryFilterChanged("전체")
}

/**
 * The when is an expression over a nullable enum, so it needs a null branch and one branch per
 * Category value. A new Category entry will not compile until it gets its own colours. The null
 * case reuses the shared green value as its third colour.
 */
internal fun selectorAccentFor(selectedCategory: Category?): CategorySelectorAccent = when (selectedCategory) {
    null -> CategorySelectorAccent(Color(0xFFECF3EF), Color(0xFFC8D9D0), green, Color(0xFFDFEAE4))
    Category.FOOD -> CategorySelectorAccent(Color(0xFFEAF6EE), Color(0xFFBEE0C8), Color(0xFF1E563F), Color(0xFFD9EFE0))
    Category.MEDICINE -> CategorySelectorAccent(Color(0xFFEAF3FB), Color(0xFFBDD8EE), Color(0xFF1A5276), Color(0xFFD8EBF9))
    Category.COSMETIC -> CategorySelectorAccent(Color(0xFFF6EEF9), Color(0xFFDEC8E8), Color(0xFF613478), Color(0xFFEEE0F5))
    Category.OTHER -> CategorySelectorAccent(Color(0xFFF6F2E7), Color(0xFFE1D5BA), Color(0xFF6E5220), Color(0xFFECE4D0))
}
