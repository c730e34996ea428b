/*
 * Holds the Compose UI state for the expiry app's main screen and the handlers that change it.
 * Each create function makes one remembered holder, and a same-named extension property reads and
 * writes its value. Most holders use rememberSaveable, so they survive activity recreation. The
 * back-press time and the presence-ping time use plain remember and restart at 0. The handler
 * functions take the holders as parameters and often set several together, so that opening one
 * panel or filter view leaves the others in a consistent state.
 */
package com.brirevel.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * The tab index starts at 0, which handleBackPress treats as the first tab where exit is allowed.
 */
@Composable
private fun createTabState() = rememberSaveable { mutableIntStateOf(0) }

private var MutableIntState.tab: Int
    get() = intValue
    set(value) {
        this.intValue = value
    }

/**
 * Both inventory filters start at "전체", the same value onHighlight restores so that no highlighted
 * item is hidden.
 */
@Composable
private fun createInventoryCategoryFilter() = rememberSaveable { mutableStateOf("전체") }

private var MutableState<String>.inventoryCategoryFilter: String
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createInventoryExpiryFilter() = rememberSaveable { mutableStateOf("전체") }

private var MutableState<String>.inventoryExpiryFilter: String
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createPantryViewMode() = rememberSaveable { mutableStateOf("보관함") }

private var MutableState<String>.pantryViewMode: String
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createStapleTargetForCapture() = rememberSaveable { mutableStateOf<String?>(null) }

private var MutableState<String?>.stapleTargetForCapture: String?
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createAdding() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.adding: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createBatchAdding() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.batchAdding: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createBatchWaiting() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.batchWaiting: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createBatchReview() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.batchReview: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createReview() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.review: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createEditingId() = rememberSaveable { mutableStateOf<String?>(null) }

private var MutableState<String?>.editingId: String?
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createDetailId() = rememberSaveable { mutableStateOf<String?>(null) }

private var MutableState<String?>.detailId: String?
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createHighlightProductId() = rememberSaveable { mutableStateOf<String?>(null) }

private var MutableState<String?>.highlightProductId: String?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Starts empty, and onHighlight replaces the whole set rather than adding to it.
 */
@Composable
private fun createHighlightProductIds() = rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }

private var MutableState<Set<String>>.highlightProductIds: Set<String>
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Plain remember rather than rememberSaveable, so after recreation this is 0. With 0 stored, now
 * minus 0 is far above 2000, so the first press after recreation never exits.
 */
@Composable
private fun createBackPressedTime() = remember { mutableLongStateOf(0L) }

private var MutableLongState.backPressedTime: Long
    get() = longValue
    set(value) {
        this.longValue = value
    }

/** 첫 탭이 아니면 첫 탭으로 돌아가고, 첫 탭에서는 2초 안에 두 번 누르면 종료한다. */
private fun handleBackPress(
    context: Context,
    tab: MutableIntState,
    backPressedTime: MutableLongState,
) {
    // On any other tab, back only jumps to tab 0 and leaves the stored time alone, so exiting
    // always takes two presses made while on tab 0.
    if (tab.tab != 0) {
        tab.tab = 0
        return
    }

    val now = System.currentTimeMillis()
    // Example: a press at 10000 ms stores 10000. A press at 11500 gives 1500, below 2000, so the
    // activity finishes. A press at 12500 instead gives 2500, so the toast shows again and 12500
    // is stored.
    if (now - backPressedTime.backPressedTime < 2000L) {
        (context as? ComponentActivity)?.finish()
        return
    }

    backPressedTime.backPressedTime = now
    Toast.makeText(context, "'뒤로' 버튼을 한 번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show()
}

private fun scheduleReminders(
    context: Context,
    enabled: Boolean,
) {
    Reminders.schedule(context)
}

private fun onCaptured(vm: AppViewModel, enabled: Boolean) {
    vm.captured(enabled)
}

/**
 * The preference "leadDays" (default 3) is read only when no saved value exists. Later changes to
 * the preference do not reach this state until it is set directly.
 */
@Composable
private fun createLeadDays(settingsPrefs: SharedPreferences) = rememberSaveable { mutableIntStateOf(settingsPrefs.getInt("leadDays", 3)) }

private var MutableIntState.leadDays: Int
    get() = intValue
    set(value) {
        this.intValue = value
    }

private var MutableState<FamilyGroup?>.family: FamilyGroup?
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createFamilySettings() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.familySettings: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createAccountSettings() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.accountSettings: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createPendingInviteCode() = rememberSaveable { mutableStateOf("") }

private var MutableState<String>.pendingInviteCode: String
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createShowOnboarding(
    settingsPrefs: SharedPreferences,
    context: Context,
) = rememberSaveable {
    // Onboarding starts visible only when the welcome_shown flag is false and no account profile
    // exists. It is computed once and then kept across recreation.
    mutableStateOf(
        (!settingsPrefs.getBoolean("welcome_shown", false) &&
            AccountSession.profile(context) == null),
    )
}

private var MutableState<Boolean>.showOnboarding: Boolean
    get() = value
    set(value) {
        this.value = value
    }

@Composable
private fun createShowFirstRunGuide() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.showFirstRunGuide: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun onInviteCodeSelected(
    pendingInviteCode: MutableState<String>,
    showOnboarding: MutableState<Boolean>,
    accountSettings: MutableState<Boolean>,
    familySettings: MutableState<Boolean>,
    codeParam: String,
) {
    // Stores the code, then closes onboarding and account settings so that only family settings is
    // open to use it.
    pendingInviteCode.pendingInviteCode = codeParam
    showOnboarding.showOnboarding = false
    accountSettings.accountSettings = false
    familySettings.familySettings = true
}

private fun onTabSelected(
    tab: MutableIntState,
    it: Int,
) {
    tab.tab = it
}

private fun onHighlight(
    tab: MutableIntState,
    inventoryCategoryFilter: MutableState<String>,
    inventoryExpiryFilter: MutableState<String>,
    highlightProductId: MutableState<String?>,
    highlightProductIds: MutableState<Set<String>>,
    primaryId: String,
    allIds: Set<String>,
) {
    // Switches to tab 1, where the existing comment places the inventory items to be highlighted.
    tab.tab = 1
    // 강조할 재고가 보이도록 분류·기한 필터를 전체로 풀어둔다.
    inventoryCategoryFilter.inventoryCategoryFilter = "전체"
    inventoryExpiryFilter.inventoryExpiryFilter = "전체"
    // The single primary id and the full id set are stored separately. The set replaces any
    // earlier highlight.
    highlightProductId.highlightProductId = primaryId
    highlightProductIds.highlightProductIds = allIds
}

private fun onDetailTarget(
    detailId: MutableState<String?>,
    targetId: String,
) {
    detailId.detailId = targetId
}

private fun onBatchAddClick(
    context: Context,
    accountSettings: MutableState<Boolean>,
    batchAdding: MutableState<Boolean>,
) {
    // 로그인 전이면 계정 설정을 먼저 띄운다.
    if (AccountSession.profile(context) == null) accountSettings.accountSettings = true else batchAdding.batchAdding = true
}

private fun onBatchWaitingSet(batchWaiting: MutableState<Boolean>) {
    batchWaiting.batchWaiting = true
}

/**
 * Reading value inside a composable subscribes the caller, so it recomposes when the
 * session-expired state changes.
 */
@Composable
private fun readSessionExpired(sessionExpired: State<Boolean>) = sessionExpired.value

/**
 * Like backPressedTime, this uses plain remember and restarts at 0 after recreation.
 */
@Composable
private fun createLastPresencePingMs() = remember { mutableLongStateOf(0L) }

private var MutableLongState.lastPresencePingMs: Long
    get() = longValue
    set(value) {
        this.longValue = value
    }

/**
 * Saveable, unlike the ping time above, so once set it stays set across activity recreation.
 */
@Composable
private fun createPromptedSessionExpiry() = rememberSaveable { mutableStateOf(false) }

private var MutableState<Boolean>.promptedSessionExpiry: Boolean
    get() = value
    set(value) {
        this.value = value
    }
