/*
 * Connects the expiry app's product actions, login gating and Compose lifecycle effects to the
 * view model, the account session and the sync helpers. Consume, discard and delete call the view
 * model first and then fill a shared repurchase prompt state. Direct deletes also stamp a shared
 * MutableLongState, so a quick run of deletes shows a snackbar undo instead of the prompt. Undo
 * clears that stamp. Resume and reconnect share one throttle stamp and one session-expiry flag for
 * presence pings, and reconnect forces its ping. Each effect registers its listeners in a
 * DisposableEffect and removes them in onDispose.
 */
package com.brirevel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Non-forced presence pings closer together than 25 seconds are skipped.
 */
private const val PRESENCE_PING_THROTTLE_MS = 25_000L

/**
 * A direct delete within 15 seconds of the previous one counts as rapid.
 */
private const val DELETE_FEEDBACK_DEBOUNCE_MS = 15_000L

private fun onConsumeProduct(
    vm: AppViewModel,
    repurchasePrompt: MutableState<RepurchasePrompt?>,
    product: Product
) {
    vm.consume(product)
    // wasExpired and fromDirectDelete are both false, so undo restores an ACTIVE copy and its
    // message uses the consume label.
    repurchasePrompt.value = RepurchasePrompt(product, false, false)
}

private fun onDiscardProduct(
    vm: AppViewModel,
    repurchasePrompt: MutableState<RepurchasePrompt?>,
    product: Product
) {
    vm.discard(product)
    // wasExpired is true only so that the undo message uses the discard label.
    repurchasePrompt.value = RepurchasePrompt(product, true, false)
}

private fun onDeleteProduct(
    vm: AppViewModel,
    scope: CoroutineScope,
    lastDirectDeleteAtMs: MutableLongState,
    repurchasePrompt: MutableState<RepurchasePrompt?>,
    snackbar: SnackbarHostState,
    haptics: HapticActions,
    product: Product
) {
    // A product counts as expired only when daysLeft is negative, so a product due today counts as
    // consumed.
    val wasExpired = product.daysLeft() < 0
    vm.delete(product, if (wasExpired) "기한 경과 정리" else "소비 완료")
    val now = System.currentTimeMillis()
    // A stamp of 0 means there is no recent delete. For example, with the last delete at 100_000
    // ms, a delete at 110_000 is rapid (10_000 ≤ 15_000) but one at 120_000 is not.
    val isRapidConsecutiveDelete = lastDirectDeleteAtMs.longValue > 0L &&
        now - lastDirectDeleteAtMs.longValue <= DELETE_FEEDBACK_DEBOUNCE_MS
    // The stamp moves on every delete, so a run stays rapid as long as each delete follows the
    // previous one within 15 seconds.
    lastDirectDeleteAtMs.longValue = now
    // 짧은 간격의 연속 삭제는 재구매 안내 대신 스낵바로 알린다.
    if (!isRapidConsecutiveDelete) {
        repurchasePrompt.value = RepurchasePrompt(product, wasExpired, true)
    } else if (repurchasePrompt.value == null) {
        scope.launch {
            DeleteProductUndoTask(snackbar, wasExpired, product, haptics, vm, lastDirectDeleteAtMs).execute()
        }
    }
}

private fun onUndoRepurchase(
    vm: AppViewModel,
    scope: CoroutineScope,
    lastDirectDeleteAtMs: MutableLongState,
    snackbar: SnackbarHostState,
    prompt: RepurchasePrompt
) {
    // After an undo, the next delete counts as non-rapid and opens the prompt again.
    lastDirectDeleteAtMs.longValue = 0L
    // Direct deletes come back from the trash. Consume and discard records are restored as an
    // ACTIVE copy.
    if (prompt.fromDirectDelete) {
        vm.restoreFromTrash(prompt.product)
    } else {
        vm.restore(prompt.product.copy(status = ItemStatus.ACTIVE))
    }
    scope.launch { showUndoFeedback(snackbar, prompt) }
}

/**
 * Only the consume or discard undo message carries an action label and a long duration. The result
 * of that action is not read here.
 */
private suspend fun showUndoFeedback(
    snackbar: SnackbarHostState,
    prompt: RepurchasePrompt
) {
    val label = if (prompt.wasExpired) "폐기" else "소비"
    if (prompt.fromDirectDelete) {
        snackbar.showSnackbar("$label 기록을 취소하고 복원했어요.")
    } else {
        snackbar.showSnackbar(
            message = "$label 기록을 취소했어요.",
            actionLabel = "기록 보기",
            duration = androidx.compose.material3.SnackbarDuration.Long
        )
    }
}
private suspend fun showLoginRequiredSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("로그인이 필요해요. 상단 메뉴에서 로그인해 주세요.")
}

private fun onOpenFamilySettings(
    context: Context,
    accountSettings: MutableState<Boolean>,
    familySettings: MutableState<Boolean>
) {
    // Without a signed-in profile, account settings open in place of family settings.
    if (AccountSession.profile(context) == null) {
        accountSettings.value = true
    } else {
        familySettings.value = true
    }
}

private fun requireLogin(
    context: Context,
    scope: CoroutineScope,
    accountSettings: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    action: () -> Unit
) {
    // When the user is signed out, the action is dropped, not queued. The user sees account
    // settings and a login snackbar.
    if (AccountSession.profile(context) == null) {
        accountSettings.value = true
        scope.launch { showLoginRequiredSnackbar(snackbar) }
        return
    }
    action()
}

private fun pingPresenceAndSession(
    context: Context,
    scope: CoroutineScope,
    lastPresencePingMs: MutableLongState,
    vm: AppViewModel,
    promptedSessionExpiry: MutableState<Boolean>,
    force: Boolean = false
) {
    if (AccountSession.profile(context) == null) return
    val now = System.currentTimeMillis()
    // The stamp is written before the coroutine runs, so a ping that is skipped because the config
    // is not ready, or that fails, still restarts the 25-second window.
    if (!force && now - lastPresencePingMs.longValue < PRESENCE_PING_THROTTLE_MS) return
    lastPresencePingMs.longValue = now
    scope.launch {
        val config = AiConnection.read(context)
        if (!config.ready) return@launch
        try {
            val result = withContext(Dispatchers.IO) { PingMeRequest(config).execute() }
            // If expiresAt is missing from the response, 0 is stored.
            AccountSession.updateExpiresAt(context, result.optLong("expiresAt", 0L))
            // A successful ping clears the flag, so a later 401 or 403 can prompt again.
            promptedSessionExpiry.value = false
            MenuUsageTracker.flushAsync(context)
        } catch (e: ServerException) {
            // A 401 marks the session expired. A 403 only raises the restricted notice with its
            // flag set to true. Either one prompts at most once until a ping succeeds.
            if (e.status == 401 || e.status == 403) {
                if (e.status != 403) AccountSession.markSessionExpired(context, true)
                if (!promptedSessionExpiry.value && !vm.showSessionRestrictedDialog) {
                    promptedSessionExpiry.value = true
                    vm.notifySessionRestricted(e.message ?: "로그인 세션이 만료되었습니다. 다시 로그인해 주세요.", e.status == 403)
                }
            }
        } catch (_: Exception) {
            // 그 밖의 오류는 무시한다.
        }
    }
}

@Composable
private fun lifecycleEffect(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    context: Context,
    family: MutableState<FamilyGroup?>,
    vm: AppViewModel,
    scope: CoroutineScope,
    lastPresencePingMs: MutableLongState,
    promptedSessionExpiry: MutableState<Boolean>
) {
    // Keyed on the owner and the context, so a change to either one removes and re-adds both the
    // observer and the family listener.
    DisposableEffect(lifecycleOwner, context) {
        val familyListener = MetaFamilyListener(context, family)
        FamilyRealtimeSync.addListener(familyListener)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.refresh()
                family.value = FamilySession.getFamily(context)
                FamilyRealtimeSync.start(context)
                ExpiryWidgetUpdater.requestUpdate(context)
                // This resume ping is not forced, so quick resumes within 25 seconds reuse the
                // last result.
                pingPresenceAndSession(context, scope, lastPresencePingMs, vm, promptedSessionExpiry)
                MenuUsageTracker.flushAsync(context)
                scope.launch { OfflineMutationQueue.flushPending(context) }
            } else if (event == Lifecycle.Event.ON_STOP) {
                MenuUsageTracker.flushAsync(context)
                FamilyRealtimeSync.stop()
                // 대기 중인 오프라인 변경이 있으면 동기화를 예약한다.
                if (OfflineMutationQueue.getPendingCount(context, AccountSession.scope(context)) > 0) {
                    InventorySync.schedule(context)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            FamilyRealtimeSync.removeListener(familyListener)
        }
    }
}

@Composable
internal fun networkEffect(
    context: Context,
    scope: CoroutineScope,
    lastPresencePingMs: MutableLongState,
    vm: AppViewModel,
    promptedSessionExpiry: MutableState<Boolean>,
    snackbar: SnackbarHostState
) {
    DisposableEffect(context) {
        NetworkMonitor.start(context)
        // force = true skips the throttle, so every reconnect pings. The flushed count is passed
        // to ReconnectSyncTask.
        val reconnectListener: (Int) -> Unit = { flushed ->
            pingPresenceAndSession(context, scope, lastPresencePingMs, vm, promptedSessionExpiry, force = true)
            MenuUsageTracker.flushAsync(context)
            scope.launch { ReconnectSyncTask(vm, context, flushed, snackbar).execute() }
        }
        NetworkMonitor.registerReconnectListener(reconnectListener)
        onDispose { NetworkMonitor.unregisterReconnectListener(reconnectListener) }
    }
}

@Composable
private fun leadDaysEffect(context: Context, leadDays: MutableIntState) {
    DisposableEffect(context) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Only changes to leadDays update the state. If the key is removed, the value falls back
        // to 3.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            when (key) {
                "leadDays" -> leadDays.intValue = p.getInt("leadDays", 3)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
