/*
 * Shows the app's global sheets and dialogs from visibility flags and IDs owned by the caller, and
 * routes every button back through the caller's setters and AppViewModel. Batch adding runs
 * capture, then waiting, then an optional completion prompt, then batch review. Single adding runs
 * capture, then an analysis-problem dialog if analysis fails, then ProductEditor. The caller holds
 * which screens are open, while vm holds the draft, batch items, pending photo path and busy
 * flags. Blocks are independent `if`s, so several can appear at once, in source order.
 */
package com.brirevel.app

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch

/** 앱 전역 BottomSheet / Dialog */
@Composable
fun AppDialogHost(
    vm: AppViewModel,
    activeProducts: List<Product>,
    snackbar: SnackbarHostState,
    cameraLauncher: androidx.activity.result.ActivityResultLauncher<Uri>,
    permissionLauncher: ActivityResultLauncher<String>,
    adding: Boolean,
    onAddingChange: (Boolean) -> Unit,
    batchAdding: Boolean,
    onBatchAddingChange: (Boolean) -> Unit,
    batchWaiting: Boolean,
    onBatchWaitingChange: (Boolean) -> Unit,
    batchReview: Boolean,
    onBatchReviewChange: (Boolean) -> Unit,
    review: Boolean,
    onReviewChange: (Boolean) -> Unit,
    editingId: String?,
    onEditingIdChange: (String?) -> Unit,
    detailId: String?,
    onDetailIdChange: (String?) -> Unit,
    stapleTargetForCapture: String?,
    onStapleTargetChange: (String?) -> Unit,
    repurchasePrompt: RepurchasePrompt?,
    onRepurchasePromptChange: (RepurchasePrompt?) -> Unit,
    onUndoRepurchase: (RepurchasePrompt) -> Unit,
    showOnboarding: Boolean,
    onDismissOnboardingToLogin: () -> Unit,
    onOnboardingSignedIn: (() -> Unit)? = null,
    onDismissOnboardingWithoutLogin: (() -> Unit)? = null,
    accountSettings: Boolean,
    onAccountSettingsChange: (Boolean) -> Unit,
    familySettings: Boolean,
    onFamilySettingsChange: (Boolean) -> Unit,
    pendingInviteCode: String,
    onPendingInviteCodeChange: (String) -> Unit,
    onRefreshFamily: () -> Unit,
    showStatsSheet: Boolean,
    onShowStatsSheetChange: (Boolean) -> Unit,
    showTrashSheet: Boolean,
    onShowTrashSheetChange: (Boolean) -> Unit,
    onConsumeProduct: (Product) -> Unit,
    onDiscardProduct: (Product) -> Unit,
    onDeleteProduct: (Product) -> Unit
) {
    val context = LocalContext.current
    // Callbacks here are not suspend functions, so snackbars are launched in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Asks for POST_NOTIFICATIONS at most once per install. That happens only on API 33+, and only
    // while the "notifications" setting is on (it defaults to true when unset) and
    // "askedNotification" has never been set. It runs after every batch save and every new single
    // product, and the flag makes later calls do nothing.
    fun requestFirstNotificationPermissionIfNeeded() {
        val sp = context.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            sp.getBoolean("notifications", true) &&
            !sp.getBoolean("askedNotification", false)
        ) {
            // The flag is written before the prompt, so a denied or ignored prompt still counts as
            // asked.
            sp.edit().putBoolean("askedNotification", true).apply()
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Runs after an inline re-login inside SessionRestrictedDialog. It clears the three
    // auth-related error states, reloads family, products and AI settings, shows a success
    // snackbar, then resumes whatever analysis the expired session blocked.
    fun handleDirectReLoginSuccess() {
        vm.dismissSessionRestrictedDialog()
        vm.dismissAnalysisProblem()
        vm.clearBatchAuthError()
        onRefreshFamily()
        vm.refresh()
        vm.refreshAiSettings()
        MenuUsageTracker.flushAsync(context)
        scope.launch {
            showReLoginSuccessSnackbar(snackbar)
        }
        // A waiting batch takes priority over a single draft. It is resumed only if some item has
        // a photo and no batch analysis is running, and it jumps straight to review, dismissing
        // the completion prompt so both don't appear.
        if (batchWaiting && vm.batchItems.any { it.hasPhoto } && !vm.isBatchAnalyzing) {
            vm.analyzeBatch {
                vm.dismissBatchCompleteDialog()
                onBatchWaitingChange(false)
                onBatchReviewChange(true)
            }
            // Returning here keeps a batch resume and a single-item analyze from both starting.
            return
        }
        // Retries single analysis only when a front photo path exists and vm is idle, then opens
        // review once analysis finishes.
        if (adding && vm.front.isNotBlank() && !vm.busy) {
            vm.analyze { onReviewChange(true) }
        }
    }

    if (batchAdding) {
        // Dismissal is ignored while vm is busy, so an in-flight operation keeps its dialog.
        BatchCaptureDialog(
            vm = vm,
            onDismiss = { if (!vm.busy) onBatchAddingChange(false) },
            onLaunchCamera = { id, slot ->
                try {
                    // pendingBatchId and pendingSlot record where the photo belongs, and pending
                    // holds its file path, all set before the camera opens so the launcher result
                    // can be matched to them.
                    vm.pendingBatchId = id
                    vm.pendingSlot = slot
                    val photo = vm.photos.newCapture()
                    vm.pending = photo.absolutePath
                    // The content URI authority is the package name plus ".photos". It must name a
                    // FileProvider that can serve the file from newCapture.
                    val uri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".photos",
                        photo
                    )
                    cameraLauncher.launch(uri)
                } catch (e: Exception) {
                    // Any exception reports a failed capture to vm and shows an error instead of
                    // crashing.
                    vm.captured(false)
                    vm.error = "카메라를 열 수 없습니다."
                }
            },
            onProceedToReview = {
                onBatchAddingChange(false)
                onBatchWaitingChange(true)
            },
            onManualDirect = {
                onBatchAddingChange(false)
                vm.prepareManual()
                onReviewChange(true)
            }
        )
    }

    if (batchWaiting) {
        // Backgrounding only hides this dialog and leaves vm's batch state in place. Re-login
        // passes batchAuthError, or a default message, along with the current blocked flag.
        BatchWaitingDialog(
            vm = vm,
            onBackground = { onBatchWaitingChange(false) },
            onOpenFinishedReview = {
                vm.dismissBatchCompleteDialog()
                onBatchWaitingChange(false)
                onBatchReviewChange(true)
            },
            onRequestReLogin = {
                val blocked = vm.batchAuthError ?: "로그인 세션이 만료되었습니다. 아래에서 바로 다시 로그인해 주세요."
                vm.notifySessionRestricted(blocked, vm.sessionRestrictedIsBlocked)
            }
        )
    }

    // Counts only items with a photo. Both blocks below use this count.
    val batchCompleteItemCount = vm.batchItems.count { it.hasPhoto }
    // Handles the completion flag when the confirm prompt must not show. Zero photos or an open
    // review clears the flag. While waiting, the flag is kept: with count 3 and waiting true,
    // nothing is cleared, and once waiting turns false the next block shows the prompt for 3
    // items.
    if (
        vm.showBatchCompleteDialog &&
        !vm.batchAdRewardPending &&
        (batchCompleteItemCount == 0 || batchReview || batchWaiting)
    ) {
        LaunchedEffect(batchCompleteItemCount, batchReview, batchWaiting) {
            if (batchCompleteItemCount == 0 || batchReview) {
                vm.dismissBatchCompleteDialog()
            }
        }
    }
    // Mirrors the previous condition, so the prompt appears only with photos, outside review and
    // waiting, and never while an ad reward is pending.
    if (
        vm.showBatchCompleteDialog &&
        !vm.batchAdRewardPending &&
        batchCompleteItemCount > 0 &&
        !batchReview &&
        !batchWaiting
    ) {
        BatchCompleteConfirmDialog(
            count = batchCompleteItemCount,
            onConfirmReview = {
                vm.dismissBatchCompleteDialog()
                onBatchWaitingChange(false)
                onBatchAddingChange(false)
                onBatchReviewChange(true)
            },
            onDismiss = { vm.dismissBatchCompleteDialog() }
        )
    }

    if (batchReview) {
        // onSaved tears down all batch screens and clears the batch only when no photo items
        // remain. Otherwise review stays open for the remaining items.
        BatchReviewDialog(
            vm = vm,
            activeProducts = activeProducts,
            onClose = { if (!vm.busy) onBatchReviewChange(false) },
            onSaved = {
                if (vm.batchItems.count { it.hasPhoto } == 0) {
                    onBatchReviewChange(false)
                    onBatchAddingChange(false)
                    onBatchWaitingChange(false)
                    vm.clearBatch()
                }
                requestFirstNotificationPermissionIfNeeded()
            },
            onAddMore = {
                if (!vm.busy) {
                    onBatchReviewChange(false)
                    onBatchAddingChange(true)
                }
            }
        )
    }

    // Looks up the staple being restocked on each recomposition. It is null when there is no
    // target or the id is unknown, and it labels both capture and a new-product editor.
    val activeStapleName = if (stapleTargetForCapture != null) {
        StaplesRepository.getAllStaples(context).find { it.id == stapleTargetForCapture }?.name
    } else null

    // The single-item flow shares vm's draft, so closing also clears the staple target and the
    // draft.
    if (adding) CaptureDialog(
        vm = vm,
        onClose = {
            if (!vm.busy) {
                onAddingChange(false)
                onStapleTargetChange(null)
                vm.clearDraft()
            }
        },
        onCapture = { slot ->
            try {
                // A null batch id marks the next photo as belonging to the single draft rather
                // than a batch item.
                vm.pendingBatchId = null
                vm.pendingSlot = slot
                val photo = vm.photos.newCapture()
                vm.pending = photo.absolutePath
                val uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".photos",
                    photo
                )
                cameraLauncher.launch(uri)
            } catch (e: Exception) {
                vm.captured(false)
                vm.error = "카메라를 열 수 없습니다. 직접 입력을 이용해 주세요."
            }
        },
        onAnalyze = { vm.analyze {} },
        onOpenReview = { onReviewChange(true) },
        onLocal = { vm.analyzeLocally { onReviewChange(true) } },
        onManual = { vm.prepareManual(); onReviewChange(true) },
        contextLabel = activeStapleName
    )

    // Problems are shown only while capture is open. The `!!` is read right after the null check
    // in the same recomposition.
    if (adding && vm.analysisProblem != null) {
        val problem = vm.analysisProblem!!
        if (problem == AnalysisProblem.ACCOUNT) {
            // An ACCOUNT problem reuses SessionRestrictedDialog, but it is skipped when the global
            // one below is already showing, so the two never stack.
            if (!vm.showSessionRestrictedDialog) {
                val message = vm.sessionRestrictedMessage.ifBlank {
                    "로그인 세션이 만료되었습니다. 아래에서 바로 다시 로그인해 주세요."
                }
                SessionRestrictedDialog(
                    message = message,
                    isBlocked = vm.sessionRestrictedIsBlocked,
                    onReLoginSuccess = ::handleDirectReLoginSuccess,
                    onReLogin = {
                        vm.dismissAnalysisProblem()
                        onAccountSettingsChange(true)
                    },
                    onOpenInquiry = {
                        vm.dismissAnalysisProblem()
                        vm.openAdminInquiry()
                    },
                    onDismiss = vm::dismissAnalysisProblem
                )
            }
        } else {
            // For other problems, falling back to local analysis, retrying and manual entry each
            // open review on success.
            AnalysisFallbackDialog(
                problem = problem,
                onFallback = { vm.analyzeLocally { onReviewChange(true) } },
                onRetry = { vm.analyze { onReviewChange(true) } },
                onManual = { vm.prepareManual(); onReviewChange(true) },
                onDismiss = vm::dismissAnalysisProblem
            )
        }
    }

    // One editor serves both a new draft (review) and an existing product (editingId). With review
    // set, analysis and photos come from vm, and otherwise from the stored product.
    val editing = vm.products.find { p -> p.id == editingId }
    if (review || editing != null) {
        ProductEditor(
            product = editing,
            analysis = if (review) vm.analysis else null,
            busy = vm.busy,
            front = if (review) vm.front else editing?.frontPhoto.orEmpty(),
            datePhoto = if (review) vm.datePhoto else editing?.datePhoto.orEmpty(),
            contextLabel = if (editing == null) activeStapleName else null,
            duplicateCandidates = activeProducts,
            onClose = {
                if (!vm.busy) {
                    onReviewChange(false)
                    onEditingIdChange(null)
                    onStapleTargetChange(null)
                    vm.clearDraft()
                }
            },
            onSave = { p ->
                haptics.confirm()
                vm.save(p, editing == null) {
                    onReviewChange(false)
                    onAddingChange(false)
                    onEditingIdChange(null)
                    if (stapleTargetForCapture != null) {
                        // Records the saved name as an alias of the targeted staple, then clears
                        // the target so later captures are unlinked.
                        StaplesRepository.addAliasToStaple(context, stapleTargetForCapture, p.name)
                        onStapleTargetChange(null)
                    }
                    if (editing == null) {
                        requestFirstNotificationPermissionIfNeeded()
                    }
                }
            }
        )
    }

    // Nothing is shown when detailId is null or matches no product.
    vm.products.find { p -> p.id == detailId }?.let { p ->
        ProductDetail(
            product = p,
            onClose = { onDetailIdChange(null) },
            onEdit = {
                onDetailIdChange(null)
                onEditingIdChange(p.id)
            },
            onStatus = { s ->
                when (s) {
                    // Used and discarded items go to the caller's handlers. Any other status is
                    // saved directly as a copy, and the detail closes in every case.
                    com.brirevel.app.ItemStatus.USED -> onConsumeProduct(p)
                    com.brirevel.app.ItemStatus.DISCARDED -> onDiscardProduct(p)
                    else -> vm.save(p.copy(status = s), false) {}
                }
                onDetailIdChange(null)
            },
            onDelete = {
                onDeleteProduct(p)
                onDetailIdChange(null)
            },
            onSaveFull = { updated -> vm.save(updated, false) {} }
        )
    }

    if (repurchasePrompt != null) {
        // Keeping the prompt in a local means onUndo still has it after the state is set to null
        // just before the undo runs.
        val prompt = repurchasePrompt
        RepurchaseBottomSheet(
            prompt = prompt,
            onUndo = {
                onRepurchasePromptChange(null)
                onUndoRepurchase(prompt)
            },
            onDismiss = { onRepurchasePromptChange(null) }
        )
    }

    if (showOnboarding) {
        WelcomeOnboardingDialog(
            onOpenLogin = onDismissOnboardingToLogin,
            onSignedIn = onOnboardingSignedIn,
            onDismissWithoutLogin = onDismissOnboardingWithoutLogin
        )
    }

    // Closing account settings refreshes data. If an invite code is pending and a profile now
    // exists, family settings open next.
    if (accountSettings) {
        AccountSettings(
            onDismiss = {
                onAccountSettingsChange(false)
                onRefreshFamily()
                vm.refresh()
                vm.refreshAiSettings()
                if (pendingInviteCode.isNotBlank() && AccountSession.profile(context) != null) {
                    onFamilySettingsChange(true)
                }
            },
            onChanged = {
                onRefreshFamily()
                vm.refresh()
                vm.refreshAiSettings()
                if (pendingInviteCode.isNotBlank() && AccountSession.profile(context) != null && FamilySession.getFamily(context) == null) {
                    onAccountSettingsChange(false)
                    onFamilySettingsChange(true)
                }
            },
            onSessionRestricted = { message ->
                onAccountSettingsChange(false)
                vm.notifySessionRestricted(message)
            }
        )
    }

    if (familySettings) {
        // Both dismissing and any family change clear the pending invite code, so account settings
        // won't reopen this dialog for it.
        FamilyManagementDialog(
            initialInviteCode = pendingInviteCode,
            onDismiss = {
                onFamilySettingsChange(false)
                onPendingInviteCodeChange("")
                onRefreshFamily()
            },
            onFamilyChanged = {
                onPendingInviteCodeChange("")
                onRefreshFamily()
                vm.refresh()
            },
            onOpenAccountSettings = {
                onFamilySettingsChange(false)
                onAccountSettingsChange(true)
            }
        )
    }

    if (showStatsSheet) {
        ConsumptionReportSheet(
            products = vm.products,
            onDismiss = { onShowStatsSheetChange(false) }
        )
    }

    if (showTrashSheet) {
        // The trash holds every product whose status is not ACTIVE.
        TrashBinSheet(
            trashedItems = vm.products.filter { it.status != ItemStatus.ACTIVE },
            onDismiss = { onShowTrashSheetChange(false) },
            onRestore = { product ->
                haptics.confirm()
                vm.restoreFromTrash(product) {
                    scope.launch { showProductRestoredSnackbar(snackbar, product) }
                }
            },
            onDeletePermanently = { id ->
                haptics.delete()
                val targetName = vm.products.find { it.id == id }?.name
                vm.permanentlyDeleteFromTrash(id) {
                    scope.launch { showProductDeletedSnackbar(snackbar, targetName) }
                }
            },
            onEmptyTrash = {
                haptics.delete()
                vm.emptyTrash {
                    scope.launch { showClearedProductsSnackbar(snackbar) }
                }
            }
        )
    }

    // Unlike the ACCOUNT variant above, opening an inquiry here leaves this dialog up.
    if (vm.showSessionRestrictedDialog) {
        SessionRestrictedDialog(
            message = vm.sessionRestrictedMessage,
            isBlocked = vm.sessionRestrictedIsBlocked,
            onReLoginSuccess = ::handleDirectReLoginSuccess,
            onReLogin = {
                vm.dismissSessionRestrictedDialog()
                onAccountSettingsChange(true)
            },
            onOpenInquiry = {
                vm.openAdminInquiry()
            },
            onDismiss = vm::dismissSessionRestrictedDialog
        )
    }

    if (vm.showAdminInquiryDialog) {
        // The form is prefilled from the saved profile, with empty fields when no one is signed
        // in.
        val savedProfile = AccountSession.profile(context)
        SendAdminInquiryDialog(
            isSending = vm.inquirySending,
            initialName = savedProfile?.name.orEmpty(),
            initialEmail = savedProfile?.email.orEmpty(),
            onSend = { name, email, desc ->
                vm.sendAdminInquiry(name, email, desc) { sent, message ->
                    scope.launch { showResultSnackbar(snackbar, message) }
                }
            },
            onDismiss = {
                vm.dismissAdminInquiryDialog()
            }
        )
    }
}
