/*
 * Lays out the main screen body inside the scaffold padding: optional status banners on top, then
 * a box that shows one tab screen picked by tab.intValue, with a floating batch-import card
 * overlaid at its top. The function keeps no state of its own; every callback writes into holders
 * owned by the caller (detailId, showStatsSheet, batchAdding, adding and others), and the caller
 * reacts to those changes. The batch card reads vm.isBatchAnalyzing, vm.batchItems and
 * vm.batchAuthError. It stays hidden while batchWaiting, batchReview or batchAdding is true, and
 * tapping it opens one of those flows.
 */
package com.brirevel.app

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the main scaffold: the connection and session banners, the tab screens and the batch import card.
@Composable
fun ExpiryAppContent(
    context: Context,
    vm: AppViewModel,
    isOnline: State<Boolean>,
    sessionExpired: State<Boolean>,
    active: List<Product>,
    onOpenFamilyOrLogin: () -> Unit,
    detailId: MutableState<Product?>,
    inventoryCategoryFilter: MutableState<String>,
    inventoryExpiryFilter: MutableState<String>,
    pantryViewMode: MutableState<String>,
    tab: MutableIntState,
    showStatsSheet: MutableState<Boolean>,
    requireLogin: (() -> Unit) -> Unit,
    batchAdding: MutableState<Boolean>,
    onConsumeProduct: (Product) -> Unit,
    onDiscardProduct: (Product) -> Unit,
    onDeleteProduct: (Product) -> Unit,
    highlightProductId: MutableState<String?>,
    highlightProductIds: MutableState<Set<String>>,
    showTrashSheet: MutableState<Boolean>,
    scope: CoroutineScope,
    stapleTargetForCapture: MutableState<StapleItem?>,
    adding: MutableState<Boolean>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    leadDays: MutableIntState,
    batchWaiting: MutableState<Boolean>,
    batchReview: MutableState<Boolean>,
    family: MutableState<FamilyGroup>,
    snackbar: SnackbarHostState,
    padding: PaddingValues,
) {
    // The caller's scaffold padding is applied first so banners and tabs start below its bars.
    Column(modifier = Modifier.padding(padding).fillMaxSize()) {
        // The offline notice is only a message and has no click action.
        if (!isOnline.value) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFFF3E0),
                border = BorderStroke(1.dp, Color(0xFFFFD59E)),
            ) {
                Text(
                    "当前离线，显示本地缓存；联网后将自动同步。",
                    fontSize = 13.sp,
                    color = ink,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
        // All three conditions must hold: the session is flagged expired, a stored profile still
        // exists, and there is no batch auth error. While vm.batchAuthError is set, this banner is
        // suppressed and the batch card's auth-failed state carries the login prompt instead.
        if (sessionExpired.value && AccountSession.profile(context) != null && vm.batchAuthError == null) {
            // Tapping the banner only calls vm.notifySessionRestricted(); it does not change any
            // state held here.
            Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { vm.notifySessionRestricted() },
            color = Color(0xFFFFF1ED),
            border = BorderStroke(1.dp, coral.copy(alpha = 0.35f)),
            ) {
                Text(
                    "账号已在其他设备登录，或登录已失效。点击此处查看邀请码或重新登录。",
                fontSize = 13.sp,
                color = ink,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(12.dp),
                )
            }
        }
        // weight(1f) gives this box the height left after any banners, so the banners push the tab
        // content down instead of covering it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // 0, 1 and 2 map to dashboard, pantry and calendar; any other value, including
            // negatives, shows the settings screen.
            when (tab.intValue) {
                // Detail lookups search the active list; an id that is not there sets detailId to
                // null.
                0 -> DashboardScreen(
                    products = active,
                    family = family.value,
                    leadDays = leadDays.intValue,
                    onOpenDetail = { id -> detailId.value = active.firstOrNull { it.id == id } },
                    onOpenStats = { showStatsSheet.value = true },
                    onOpenFamily = onOpenFamilyOrLogin,
                )
                // Adding, quick-adding and staple capture are wrapped in requireLogin instead of
                // running directly; filter, view-mode and highlight changes are written straight
                // back to the caller's state.
                1 -> PantryScreen(
                    products = active,
                    leadDays = leadDays.intValue,
                    family = family.value,
                    categoryFilter = inventoryCategoryFilter.value,
                    onCategoryFilterChange = { inventoryCategoryFilter.value = it },
                    expiryFilter = inventoryExpiryFilter.value,
                    onExpiryFilterChange = { inventoryExpiryFilter.value = it },
                    onOpenDetail = { id -> detailId.value = active.firstOrNull { it.id == id } },
                    onConsume = onConsumeProduct,
                    onDiscard = onDiscardProduct,
                    onDelete = onDeleteProduct,
                    onAdd = { requireLogin { batchAdding.value = true } },
                    highlightProductId = highlightProductId.value,
                    highlightProductIds = highlightProductIds.value,
                    onHighlightShown = {
                        highlightProductId.value = null
                        highlightProductIds.value = emptySet()
                    },
                    onOpenTrash = { showTrashSheet.value = true },
                    viewMode = pantryViewMode.value,
                    onQuickAddProduct = { name, category, storage, expiry, quantity ->
                        requireLogin {
                            // Only the five quick-add fields are set, so every other Product field
                            // keeps its default. The empty trailing lambda means nothing runs here
                            // once the save completes.
                            vm.save(Product(name = name, category = category, storage = storage, expiry = expiry, quantity = quantity), true) {}
                            // showSnackbar suspends, so it is launched in the caller's scope. It
                            // starts right after vm.save is called and does not wait for the save
                            // to finish.
                            scope.launch { snackbar.showSnackbar("已添加「$name」") }
                        }
                    },
                    onViewModeChange = { pantryViewMode.value = it },
                    onCaptureStaple = { stapleId ->
                        val staple = StaplesRepository.getAllStaples(context).firstOrNull { it.id == stapleId } ?: return@PantryScreen
                        requireLogin {
                            // Ownership is checked against vm.products, not the filtered active
                            // list, by matching each product name against the staple. The staple
                            // is looked up before the login check, and an unknown id returns early
                            // without asking for login.
                            val owned = vm.products.any { product ->
                                staple.matches(product.name)
                            }
                            // If any product already matches the staple, the tap does nothing.
                            if (!owned) {
                                // The capture target is set before adding turns true, so both are
                                // in place when the add flow opens.
                                stapleTargetForCapture.value = staple
                                adding.value = true
                            }
                        }
                    },
                )
                // The calendar receives only the active list and a detail callback.
                2 -> CalendarScreen(
                    products = active,
                    onOpenDetail = { id -> detailId.value = active.firstOrNull { it.id == id } },
                )
                else -> SettingsScreen(
                    vm = vm,
                    leadDays = leadDays.intValue,
                    family = family.value,
                    onOpenFamily = onOpenFamilyOrLogin,
                    onRequestNotificationPermission = { permission.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    onOpenTrash = { showTrashSheet.value = true },
                )
            }
            // This count is only used by the second card branch, where a value of zero hides the
            // card.
            val batchPhotoCount = vm.batchItems.count { it.hasPhoto }
            when {
                // This branch covers analysis that is still running and no batch flow being open.
                // Tapping sets batchWaiting, which makes this condition false, so the card hides
                // itself.
                vm.isBatchAnalyzing && !batchWaiting.value && !batchReview.value && !batchAdding.value -> {
                    // The card is aligned inside the Box and drawn after the tab screen, so it
                    // floats over the top of the content.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth(0.92f)
                            .padding(top = 8.dp)
                            .clickable { batchWaiting.value = true },
                        shape = RoundedCornerShape(18.dp),
                        color = Color(0xFF14241B),
                        border = BorderStroke(1.dp, lime.copy(alpha = 0.65f)),
                        shadowElevation = 8.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(
                                Icons.Rounded.CloudDone,
                                contentDescription = null,
                                tint = inkDark,
                                modifier = Modifier.size(22.dp),
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "AI 正在识别，已上传到云端",
                                    fontSize = 13.sp,
                                    color = inkDark,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    "可继续操作其他功能，识别完成后自动更新通知",
                                    fontSize = 11.sp,
                                    color = inkDark.copy(alpha = 0.75f),
                                )
                            }
                        }
                    }
                }
                // This branch covers analysis that has finished with at least one photo item. The
                // when has no else, so with no photos and no analysis running, no card is shown.
                !vm.isBatchAnalyzing && batchPhotoCount > 0 && !batchWaiting.value && !batchReview.value && !batchAdding.value -> {
                    // An auth error takes priority over everything else. The card's colour, icon,
                    // texts and click action are all chosen in the same order: auth failure first,
                    // then drafts, then the plain case.
                    val authFailed = vm.batchAuthError != null
                    // A draft is an item with a photo plus any of a non-blank name, an expiry or a
                    // non-blank source. For example, a photo item with a blank name, null expiry
                    // and blank source is not a draft. If every photo item looks like that, the
                    // card shows the third state and a tap opens batchAdding.
                    val hasDrafts = !authFailed && vm.batchItems.any {
                        it.hasPhoto && (it.name.isNotBlank() || it.expiry != null || it.source.isNotBlank())
                    }
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth(0.92f)
                            .padding(top = 8.dp)
                            .clickable {
                                when {
                                    // With an auth error, a tap clears the error and then opens
                                    // the waiting view.
                                    authFailed -> {
                                        // Once the error is cleared, authFailed becomes false on
                                        // the next composition. The session banner above is then
                                        // allowed to show again if the session is still marked
                                        // expired.
                                        vm.clearBatchAuthError()
                                        batchWaiting.value = true
                                    }
                                    // Drafts go to review; otherwise the photos have not been
                                    // recognised yet, so a tap reopens batch adding.
                                    hasDrafts -> batchReview.value = true
                                    else -> batchAdding.value = true
                                }
                            },
                        shape = RoundedCornerShape(18.dp),
                        color = if (authFailed) Color(0xFF3A1A14) else Color(0xFF14241B),
                        border = BorderStroke(1.dp, if (authFailed) Color(0xFFF3B7A8) else lime.copy(alpha = 0.7f)),
                        shadowElevation = 8.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The icon swaps between a login icon and a recognition icon depending
                            // on the same auth flag.
                            Icon(
                                if (authFailed) Icons.Rounded.Login else Icons.Rounded.AutoAwesome,
                                contentDescription = null,
                                tint = if (authFailed) ink else inkDark,
                                modifier = Modifier.size(22.dp),
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                // The title follows the same three-way order as the click handler,
                                // so the text always matches the action a tap will take.
                                Text(
                                    text = when {
                                        authFailed -> "AI 识别已暂停"
                                        hasDrafts -> "AI 识别已完成"
                                        else -> "小票已拍摄"
                                    },
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = if (authFailed) ink else inkDark,
                                )
                                // The subtitle uses the same order as the title and is drawn at
                                // 75% alpha of the title colour.
                                Text(
                                    text = when {
                                        authFailed -> "点此重新登录后继续识别"
                                        hasDrafts -> "点此审核批量入库"
                                        else -> "点此完成 AI 识别"
                                    },
                                    fontSize = 11.sp,
                                    color = (if (authFailed) ink else inkDark).copy(alpha = 0.75f),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
