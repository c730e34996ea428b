/*
 * Turns an incoming Android intent into navigation calls and snackbar messages each time the
 * intent counter changes. Each recognized extra is removed once handled, so a re-run on the same
 * intent does not repeat it. The steps run in a fixed order: invite link, quick register, product
 * detail, tab choice, product highlighting, then batch dialogs. The quick-register and
 * product-detail steps end handling early.
 */
package com.brirevel.app

import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AppDeepLinkHandler(
    vm: AppViewModel,
    intentEvent: State<Intent?>?,
    intentCounter: State<Int?>?,
    snackbar: SnackbarHostState,
    batchReview: Boolean,
    onOpenInvite: (String) -> Unit,
    onSelectTab: (Int) -> Unit,
    onHighlightProducts: (String, Set<String>) -> Unit,
    onOpenProductDetail: (String) -> Unit = {},
    onOpenQuickRegister: () -> Unit = {},
    onOpenBatchWaiting: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on the counter value, so the effect re-runs even when the same Intent object arrives
    // again.
    LaunchedEffect(intentCounter?.value) {
        val handledIntent = intentEvent?.value ?: return@LaunchedEffect
        handledIntent.data?.let { inviteUri ->
            val isInviteLink = inviteUri.host.equals("invite", ignoreCase = true) || inviteUri.path?.startsWith("/invite") == true
            if (isInviteLink) {
                val code = inviteUri.getQueryParameter("code")?.trim().orEmpty()
                // The data is cleared even when the code is blank, so the link is consumed either
                // way and never reopens.
                handledIntent.data = null
                if (code.isNotBlank()) {
                    onOpenInvite(code)
                    // The snackbar runs on its own coroutine because showSnackbar suspends until
                    // it is dismissed, and the effect should not wait for that.
                    scope.launch {
                        snackbar.currentSnackbarData?.dismiss()
                        snackbar.showSnackbar("💌 가족 초대 코드가 자동으로 입력되었습니다.")
                    }
                }
            }
        }
        if (handledIntent.getBooleanExtra("widget_open_quick_register", false)) {
            handledIntent.removeExtra("widget_open_quick_register")
            onOpenQuickRegister()
            return@LaunchedEffect
        }
        // The highlight and tab extras are removed too, so a later run does not also move the user
        // to a tab or highlight.
        handledIntent.getStringExtra("widget_open_product_detail_id")?.takeIf { it.isNotBlank() }?.let { productId ->
            handledIntent.removeExtra("widget_open_product_detail_id")
            handledIntent.removeExtra("highlight_product_id")
            handledIntent.removeExtra("navigate_tab")
            onHighlightProducts(productId, setOf(productId))
            onOpenProductDetail(productId)
            return@LaunchedEffect
        }
        handledIntent.getStringExtra("navigate_tab")?.let { tab ->
            handledIntent.removeExtra("navigate_tab")
            // Tab names (English or Korean) map to bottom navigation indices
            onSelectTab(when (tab) {
                "대시보드", "dashboard" -> 0
                "기한 달력", "달력", "calendar" -> 2
                "설정", "settings" -> 3
                "보관함", "pantry", "inventory" -> 1
                else -> 1
            })
        }
        val highlightProductId = handledIntent.getStringExtra("highlight_product_id")
        val highlightProductIds = handledIntent.getStringArrayListExtra("highlight_product_ids")
        val highlightProductName = handledIntent.getStringExtra("highlight_product_name")
        val highlightProductNames = handledIntent.getStringArrayListExtra("highlight_product_names")
        if (highlightProductId != null || !highlightProductIds.isNullOrEmpty() || highlightProductName != null || !highlightProductNames.isNullOrEmpty()) {
            handledIntent.removeExtra("highlight_product_id")
            handledIntent.removeExtra("highlight_product_ids")
            handledIntent.removeExtra("highlight_product_name")
            handledIntent.removeExtra("highlight_product_names")
            // An insertion-ordered set drops duplicates and keeps the first requested id first;
            // for example, an id of "a" and ids of ["b","a"] give {a, b}, with "a" in focus.
            val requestedProductIds = linkedSetOf<String>().apply {
                highlightProductId?.let(::add)
                highlightProductIds?.let(::addAll)
                // A name resolves to the first product whose name equals it or contains it,
                // ignoring case; a name with no match adds nothing.
                highlightProductName?.let { productName ->
                    vm.products.firstOrNull { product ->
                        product.name.equals(productName, ignoreCase = true) || product.name.contains(productName, ignoreCase = true)
                    }?.let { matched -> add(matched.id) }
                }
                highlightProductNames?.forEach { productName ->
                    vm.products.firstOrNull { product ->
                        product.name.equals(productName, ignoreCase = true) || product.name.contains(productName, ignoreCase = true)
                    }?.let { matched -> add(matched.id) }
                }
            }
            // If nothing resolved, the extras are still consumed but nothing is highlighted.
            if (requestedProductIds.isNotEmpty()) {
                val firstId = requestedProductIds.first()
                onHighlightProducts(firstId, requestedProductIds)
                val alertTargetName = vm.products.firstOrNull { it.id == firstId }?.name
                // The snackbar appears only when the first id belongs to a loaded product.
                alertTargetName?.let {
                    scope.launch {
                        snackbar.currentSnackbarData?.dismiss()
                        snackbar.showSnackbar("📍 알림에서 선택한 '${it}' 제품으로 이동했습니다.")
                    }
                }
            }
        }
        // A batch counts as pending only if some batch item has a photo.
        val hasPendingReceiptBatch = vm.batchItems.any { it.hasPhoto }
        when {
            // "Complete" is checked before "waiting", so when both are set only "complete" is
            // handled and removed on this run.
            handledIntent.getBooleanExtra("open_batch_complete", false) -> {
                handledIntent.removeExtra("open_batch_complete")
                // While batch review is active, the completion dialog is not shown, though the
                // extra is still consumed.
                if (hasPendingReceiptBatch && !batchReview) {
                    vm.showBatchCompleteDialog = true
                }
            }
            handledIntent.getBooleanExtra("open_batch_waiting", false) -> {
                handledIntent.removeExtra("open_batch_waiting")
                if (hasPendingReceiptBatch) {
                    onOpenBatchWaiting()
                }
            }
        }
    }
}
