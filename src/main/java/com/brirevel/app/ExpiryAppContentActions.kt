/*
 * Each handler writes Compose state holders or calls AppViewModel for the ExpiryApp screen, so the
 * composables only pass their state in and redraw from the new values. Handlers that change data
 * or start a capture run their body inside the supplied requireLogin callback, and that callback
 * decides whether the body runs. The inventory openers share one pattern: they set the category
 * filter, the expiry filter and the pantry view mode together, then switch to tab index 1.
 */
package com.brirevel.app

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

// Small click and callback handlers of the ExpiryApp screen that set screen state,
// open sheets, and start saves.

private fun notifySessionExpired(vm: AppViewModel) {
  // The second argument is false; its effect is decided inside
  // AppViewModel.notifySessionRestricted.
  vm.notifySessionRestricted("로그인 세션이 만료되었습니다. 아래에서 바로 다시 로그인해 주세요.", false)
}

private fun openProductDetail(detailId: MutableState<String?>, product: Product) {
  detailId.value = product.id
}

private fun openInventoryCategory(
  categoryFilter: MutableState<String>,
  expiryFilter: MutableState<String>,
  pantryViewMode: MutableState<String>,
  tab: MutableIntState,
  category: String?,
) {
  // A null category falls back to "전체", the same value the other handlers use to reset a filter.
  categoryFilter.value = category ?: "전체"
  expiryFilter.value = "전체"
  pantryViewMode.value = "보관함"
  tab.intValue = 1
}

private fun openInventoryExpiry(
  categoryFilter: MutableState<String>,
  expiryFilter: MutableState<String>,
  pantryViewMode: MutableState<String>,
  tab: MutableIntState,
  filter: String,
) {
  // Resetting the category keeps an expiry shortcut from being narrowed by a category picked
  // earlier.
  categoryFilter.value = "전체"
  expiryFilter.value = filter
  pantryViewMode.value = "보관함"
  tab.intValue = 1
}

private fun openPantryStaples(
  categoryFilter: MutableState<String>,
  expiryFilter: MutableState<String>,
  pantryViewMode: MutableState<String>,
  tab: MutableIntState,
) {
  categoryFilter.value = "전체"
  expiryFilter.value = "전체"
  // Same reset as the other openers, but selects the "상비템" view instead of "보관함".
  pantryViewMode.value = "상비템"
  tab.intValue = 1
}

private fun openStatsSheet(showStatsSheet: MutableState<Boolean>) {
  showStatsSheet.value = true
}

private fun startBatchAdd(
  requireLogin: ((() -> Unit)) -> Unit,
  batchAdding: MutableState<Boolean>,
) {
  // batchAdding becomes true only if requireLogin invokes this lambda.
  requireLogin {
    batchAdding.value = true
  }
}

private fun startDemo(
  requireLogin: ((() -> Unit)) -> Unit,
  vm: AppViewModel,
) {
  requireLogin {
    vm.demo()
  }
}

private fun selectInventoryCategory(categoryFilter: MutableState<String>, category: String) {
  categoryFilter.value = category
}

private fun selectInventoryExpiry(expiryFilter: MutableState<String>, filter: String) {
  expiryFilter.value = filter
}

// Clears the single highlighted product and the highlighted product set.
private fun clearHighlights(
  highlightProductId: MutableState<String?>,
  highlightProductIds: MutableState<Set<String>>,
) {
  highlightProductId.value = null
  highlightProductIds.value = emptySet()
}

private fun openTrashSheet(showTrashSheet: MutableState<Boolean>) {
  showTrashSheet.value = true
}

private fun selectPantryViewMode(pantryViewMode: MutableState<String>, mode: String) {
  pantryViewMode.value = mode
}

private fun startStapleCapture(
  requireLogin: ((() -> Unit)) -> Unit,
  vm: AppViewModel,
  stapleTargetForCapture: MutableState<String?>,
  adding: MutableState<Boolean>,
  staple: StapleItem,
) {
  requireLogin {
    // The staple id is recorded and vm.clearDraft() is called before adding is set, so the capture
    // flow opens tied to this staple.
    stapleTargetForCapture.value = staple.id
    vm.clearDraft()
    adding.value = true
  }
}

private fun saveNewProduct(
  requireLogin: ((() -> Unit)) -> Unit,
  vm: AppViewModel,
  scope: CoroutineScope,
  snackbar: SnackbarHostState,
  name: String,
  cat: Category,
  stor: Storage,
  exp: LocalDate,
  qty: Int,
) {
  requireLogin {
    // DateKind is fixed to USE_BY, createdAt is epoch milliseconds, and isChild comes from the
    // rule check on the name.
    val product = Product(
      name = name,
      category = cat,
      storage = stor,
      expiry = exp,
      dateKind = DateKind.USE_BY,
      quantity = qty,
      createdAt = System.currentTimeMillis(),
      isChild = ChildProductClassifier.evaluateByRule(name)
    )
    // showSnackbar suspends, so it is launched in scope; it runs only if vm.save invokes this
    // callback.
    vm.save(product, true) {
      scope.launch { snackbar.showSnackbar("✅ '$name' 보관함에 등록했어요.") }
    }
  }
}

private fun startBatchWait(batchWaiting: MutableState<Boolean>) {
  batchWaiting.value = true
}

private fun refreshAll(vm: AppViewModel) {
  vm.refresh()
  vm.refreshAiSettings()
}

private fun requestNotificationPermission(
  permission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
) {
  // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older versions
  // nothing is launched.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
  }
}

private fun setLeadDays(leadDays: MutableIntState, days: Int) {
  // No range check, so zero or negative day counts are stored as given.
  leadDays.intValue = days
}
