/*
 * Hosts the app's root Compose UI. Every screen, sheet and dialog flag lives here as local state,
 * and the selected tab picks one of four screens inside a Scaffold. The flags and their setter
 * lambdas go to AppDeepLinkHandler and AppDialogHost, so those can open and close UI without
 * owning state. AppViewModel supplies products plus one-shot error and family-alert messages,
 * which effects show in the shared snackbar and then clear. Lifecycle, SharedPreferences and
 * session-flow observers are added in DisposableEffects and removed on dispose, keeping family,
 * the session prompt and reminder lead days in step with outside changes.
 */
package com.brirevel.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * intentEvent and intentCounter are not read here; they are passed unchanged to
 * AppDeepLinkHandler, and both may be null.
 */
@Composable
fun ExpiryApp(
    vm: AppViewModel = viewModel(),
    intentEvent: State<Intent?>? = null,
    intentCounter: State<Int>? = null,
) {
    val context = LocalContext.current
    // The tab is kept as a State object, not only a delegated var, because ExpiryAppBottomBar
    // receives tabState and writes the selected tab into it directly.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    var tab by tabState
    var inventoryCategoryFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var inventoryExpiryFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts as an empty string, which matches neither "상비템" nor "보관함". The pantry tab therefore
    // first gets the PANTRY menu key, shows the add button and uses the plain Canvas background.
    var pantryViewMode by rememberSaveable { mutableStateOf("") }
    var stapleTargetForCapture by rememberSaveable { mutableStateOf<String?>(null) }
    var adding by rememberSaveable { mutableStateOf(false) }
    var batchAdding by rememberSaveable { mutableStateOf(false) }
    var batchWaiting by rememberSaveable { mutableStateOf(false) }
    var batchReview by rememberSaveable { mutableStateOf(false) }
    var review by rememberSaveable { mutableStateOf(false) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var highlightProductId by rememberSaveable { mutableStateOf<String?>(null) }
    var highlightProductIds by rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // Uses remember rather than rememberSaveable, so the double-press exit window starts over
    // after the activity is recreated.
    var backPressedTime by remember { mutableLongStateOf(0L) }
    val haptics = rememberHaptics()

    // 화면·시트가 열려 있지 않을 때만 뒤로가기를 가로챈다
    BackHandler(
        enabled = detailId == null && editingId == null && !adding && !batchAdding &&
            !batchWaiting && !batchReview && !review,
    ) {
        // Back on any tab other than 0 only returns to tab 0; the exit check below runs only from
        // tab 0.
        if (tab != 0) {
            tab = 0
        } else {
            val now = System.currentTimeMillis()
            // Example: a first press at 10000 ms stores the time and shows the toast. A second
            // press at 11500 ms gives 1500 < 2000, so the activity finishes. A second press at
            // 12500 ms instead restarts the window. If the context is not an Activity, nothing
            // finishes.
            if (now - backPressedTime < 2000L) {
                (context as? Activity)?.finish()
            } else {
                backPressedTime = now
                Toast.makeText(context, "한 번 더 누르면 종료됩니다", Toast.LENGTH_SHORT).show()
            }
        }
    }
    val scope = rememberCoroutineScope()

    // Android 13+: POST_NOTIFICATIONS 권한
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Toast.makeText(context, "알림 권한이 꺼져 있어요", Toast.LENGTH_SHORT).show()
        }
    }

    // TakePicture only reports whether the photo was saved. The target Uri is supplied by whoever
    // launches this, and AppDialogHost receives the launcher.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        vm.captured(saved)
    }

    // Recomputed only when the vm.products reference changes. Only ACTIVE items go through
    // dedupeActive, and every screen and the dialog host get this same list.
    val active = remember(vm.products) {
        vm.products.filter { it.status == ItemStatus.ACTIVE }.dedupeActive()
    }
    val snackbar = remember { SnackbarHostState() }
    val error = vm.error
    // Keyed on the message, so a new error cancels a running snackbar and starts again. Messages
    // containing either session phrase go to notifySessionRestricted instead of the snackbar.
    // showSnackbar suspends until dismissal, so vm.error is cleared only afterwards, and the null
    // key then makes the restarted effect a no-op.
    LaunchedEffect(error) {
        vm.error?.let {
            if (it.contains("로그인이 만료") || it.contains("서버 이용이 제한")) {
                vm.notifySessionRestricted(it)
            } else {
                snackbar.showSnackbar(it)
            }
            vm.error = null
        }
    }
    val familyAlertMessage = vm.familyAlertMessage
    // Same one-shot pattern as errors: show the alert, then clear it so it is not shown again.
    LaunchedEffect(familyAlertMessage) {
        vm.familyAlertMessage?.let {
            snackbar.showSnackbar(it)
            vm.familyAlertMessage = null
        }
    }

    // 리마인더 임계 (D-N): 설정 값이 바뀌면 즉시 반영
    val settingsPrefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // Defaults to 3 days when the key is absent. The preference listener further down keeps it
    // current after that.
    var leadDays by rememberSaveable { mutableIntStateOf(settingsPrefs.getInt("leadDays", 3)) }
    // Plain remember. The value is reread on resume, after onboarding, and from the dialog host
    // callback, and it is replaced by the server fetch for logged-in users.
    var family by remember { mutableStateOf(FamilySession.getFamily(context)) }
    var familySettings by rememberSaveable { mutableStateOf(false) }
    var accountSettings by rememberSaveable { mutableStateOf(false) }
    var pendingInviteCode by rememberSaveable { mutableStateOf<String?>(null) }
    // Computed once and saved. Onboarding shows only when the welcome flag is unset and no account
    // profile exists.
    var showOnboarding by rememberSaveable {
        mutableStateOf(
            !settingsPrefs.getBoolean("welcome_shown", false) && AccountSession.profile(context) == null,
        )
    }
    var showFirstRunGuide by rememberSaveable { mutableStateOf(false) }

    // The lambdas are positional, so their order must match AppDeepLinkHandler's parameters. The
    // invite-code callback stores the code, closes onboarding and account settings, and opens
    // family settings.
    AppDeepLinkHandler(
        vm,
        intentEvent,
        intentCounter,
        snackbar,
        batchReview,
        { code ->
            pendingInviteCode = code
            showOnboarding = false
            accountSettings = false
            familySettings = true
        },
        { tab = it },
        { _, ids ->
            tab = 1
            // Both filters are dropped so highlighted items are not hidden. The first id is kept as
            // the single highlight.
            inventoryCategoryFilter = null
            inventoryExpiryFilter = null
            highlightProductId = ids.firstOrNull()
            highlightProductIds = ids
        },
        { detailId = it },
        {
            // Without a profile the batch-add request opens account settings instead.
            if (AccountSession.profile(context) == null) accountSettings = true else batchAdding = true
        },
        { batchWaiting = true },
    )

    val lifecycleOwner = LocalLifecycleOwner.current
    val sessionExpired by AccountSession.sessionExpiredFlow.collectAsState()
    val lastPresencePing = remember { mutableLongStateOf(0L) }
    var lastPresencePingMs by lastPresencePing
    // Saved across recreation so the expiry prompt is not repeated after a configuration change.
    val promptedSessionExpiryState = rememberSaveable { mutableStateOf(false) }
    var promptedSessionExpiry by promptedSessionExpiryState
    // Called once on first composition; its result is unused here, and the banner reads
    // sessionExpiredFlow instead.
    LaunchedEffect(Unit) { AccountSession.isSessionExpired(context) }

    // 앱으로 돌아올 때 가족·세션 상태를 다시 읽는다
    DisposableEffect(lifecycleOwner) {
        // On each resume this rereads the family, records the ping time and refreshes the view
        // model. It also clears the prompted flag while the session is still valid, so a later
        // expiry can prompt again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                family = FamilySession.getFamily(context)
                if (!AccountSession.isSessionExpired(context)) promptedSessionExpiry = false
                lastPresencePingMs = System.currentTimeMillis()
                scope.launch { vm.refresh() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val isOnline by NetworkMonitor.isOnline.collectAsState()
    // The State holders themselves are passed, not their values, so networkEffect reads and writes
    // the same ping time and prompt flag as this function.
    networkEffect(context, scope, lastPresencePing, vm, promptedSessionExpiryState, snackbar)

    // 세션 만료 알림은 한 번만 띄운다
    DisposableEffect(context) {
        // Sets the flag before notifying, so repeated true emissions prompt only once until a
        // resume with a valid session resets it. The ping time is zeroed at the same moment.
        val job = scope.launch {
            AccountSession.sessionExpiredFlow.collect { expired ->
                if (expired && !promptedSessionExpiry) {
                    promptedSessionExpiry = true
                    lastPresencePingMs = 0L
                    vm.notifySessionRestricted("로그인이 만료되었습니다")
                }
            }
        }
        onDispose { job.cancel() }
    }
    // Runs only on first composition, and only when logged in. The fetched family overwrites the
    // locally stored one before realtime sync starts.
    LaunchedEffect(Unit) {
        if (AccountSession.profile(context) != null) {
            family = FamilyClient(context).fetchMyFamily()
            FamilyRealtimeSync.start(context)
        }
    }
    DisposableEffect(context) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // SharedPreferences keeps change listeners weakly. The onDispose closure holds this one,
        // so it stays alive while the effect is active. A null key never matches "leadDays".
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, key ->
            if (key == "leadDays") leadDays = changed.getInt(key, leadDays)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // 재구매 리마인더
    var repurchasePrompt by remember { mutableStateOf<RepurchasePrompt?>(null) }
    var lastDirectDeleteAtMs by remember { mutableLongStateOf(0L) }
    var showStatsSheet by rememberSaveable { mutableStateOf(false) }
    var showTrashSheet by rememberSaveable { mutableStateOf(false) }

    // Example: tab 1 in "상비템" mode gives STAPLES and any other pantry mode gives PANTRY. Tab 2
    // gives CALENDAR, tab 3 or higher gives SETTINGS, and anything else gives DASHBOARD.
    val activeScreenMenuKey = when (tab) {
        1 -> if (pantryViewMode == "상비템") "STAPLES" else "PANTRY"
        2 -> "CALENDAR"
        else -> if (tab >= 3) "SETTINGS" else "DASHBOARD"
    }
    // Records once per key change, not once per recomposition.
    LaunchedEffect(activeScreenMenuKey) {
        MenuUsageTracker.record(context, activeScreenMenuKey)
    }
    // Keyed on both flags, so toggling one while the other is still true records REGISTER again.
    LaunchedEffect(adding, batchAdding) {
        if (adding || batchAdding) MenuUsageTracker.record(context, "REGISTER")
    }
    LaunchedEffect(familySettings) {
        if (familySettings) MenuUsageTracker.record(context, "FAMILY")
    }
    LaunchedEffect(showStatsSheet) {
        if (showStatsSheet) MenuUsageTracker.record(context, "REPORT")
    }
    LaunchedEffect(showTrashSheet) {
        if (showTrashSheet) MenuUsageTracker.record(context, "TRASH")
    }

    // 로그인이 필요한 동작은 로그인 후에만 실행한다
    val requireLogin: (() -> Unit) -> Unit = { action ->
        if (AccountSession.profile(context) != null) {
            action()
        } else {
            accountSettings = true
            scope.launch { snackbar.showSnackbar("로그인이 필요합니다") }
        }
    }
    // Consume and discard both open a repurchase prompt, with the second argument true only for
    // discard. The third argument, false, routes any undo to restore instead of restoreFromTrash.
    val onConsumeProduct: (Product) -> Unit = { product ->
        vm.consume(product)
        repurchasePrompt = RepurchasePrompt(product, false, false)
    }
    val onDiscardProduct: (Product) -> Unit = { product ->
        vm.discard(product)
        repurchasePrompt = RepurchasePrompt(product, true, false)
    }
    // A direct delete clears any open prompt and offers undo through the snackbar instead.
    val onDeleteProduct: (Product) -> Unit = { product ->
        haptics.delete()
        vm.delete(product)
        repurchasePrompt = null
        lastDirectDeleteAtMs = System.currentTimeMillis()
        scope.launch {
            val result = snackbar.showSnackbar("삭제했어요", actionLabel = "되돌리기")
            // showSnackbar suspends until the snackbar is dismissed or its action is tapped; only
            // the action restores the item from trash.
            if (result == SnackbarResult.ActionPerformed) vm.restoreFromTrash(product)
        }
    }
    val onUndoRepurchase: (RepurchasePrompt) -> Unit = { prompt ->
        scope.launch {
            // Prompts created in this function carry fromDirectDelete = false, so they restore a
            // copy with status set back to ACTIVE.
            if (prompt.fromDirectDelete) vm.restoreFromTrash(prompt.product) else vm.restore(prompt.product.copy(status = ItemStatus.ACTIVE))
            lastDirectDeleteAtMs = 0L
            snackbar.showSnackbar("되돌렸어요")
        }
    }
    val onOpenFamilyOrLogin: () -> Unit = {
        if (AccountSession.profile(context) == null) accountSettings = true else familySettings = true
    }

    // The category tint applies only on tab 1 in "보관함" mode; otherwise the background animates
    // back to Canvas over 320 ms.
    val scaffoldCategoryBg =
        if (tab == 1 && pantryViewMode == "보관함") pantryCategoryTopTint(inventoryCategoryFilter) else Canvas
    val animatedScaffoldBg by animateColorAsState(
        targetValue = scaffoldCategoryBg,
        animationSpec = tween(320),
        label = "scaffoldCategoryTint",
    )

    Scaffold(
        bottomBar = {
            Column {
                BannerAdView()
                ExpiryAppBottomBar(tabState, haptics)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (tab == 0 || (tab == 1 && pantryViewMode != "상비템")) {
                // Shown on the dashboard and on the pantry tab outside staple mode. A tap is gated
                // by requireLogin before batch adding opens.
                FloatingActionButton(
                    onClick = {
                        haptics.tick()
                        requireLogin { batchAdding = true }
                    },
                ) {
                    Icon(Icons.Default.Add, contentDescription = "등록")
                }
            }
        },
        containerColor = animatedScaffoldBg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Both banners stack above the current screen's content and can show together.
            if (!isOnline) OfflineBanner()
            if (sessionExpired) SessionExpiredBanner(onLogin = onOpenFamilyOrLogin)
            when (tab) {
                0 -> DashboardScreen(
                    products = active,
                    family = family,
                    leadDays = leadDays,
                    onOpenDetail = { detailId = it },
                    onOpenStats = { showStatsSheet = true },
                    onOpenFamily = onOpenFamilyOrLogin,
                )
                1 -> PantryScreen(
                    products = active,
                    leadDays = leadDays,
                    family = family,
                    viewMode = pantryViewMode,
                    onViewModeChange = { pantryViewMode = it },
                    categoryFilter = inventoryCategoryFilter,
                    onCategoryFilterChange = { inventoryCategoryFilter = it },
                    expiryFilter = inventoryExpiryFilter,
                    onExpiryFilterChange = { inventoryExpiryFilter = it },
                    highlightProductId = highlightProductId,
                    highlightProductIds = highlightProductIds,
                    onHighlightShown = {
                        highlightProductId = null
                        highlightProductIds = emptySet()
                    },
                    onOpenDetail = { detailId = it },
                    onConsume = onConsumeProduct,
                    onDiscard = onDiscardProduct,
                    onDelete = onDeleteProduct,
                    onCaptureStaple = { name ->
                        requireLogin {
                            // Stores the staple name before opening the single-item add flow, so
                            // the dialog host can use it as the capture target.
                            stapleTargetForCapture = name
                            adding = true
                        }
                    },
                    onOpenTrash = { showTrashSheet = true },
                    onQuickAddProduct = { name, category, storage, expiry, quantity ->
                        requireLogin {
                            // Quick add builds a new Product from the five values and saves it
                            // directly, with no dialog.
                            vm.save(Product(name = name, category = category, storage = storage, expiry = expiry, quantity = quantity), true) {}
                        }
                    },
                )
                2 -> CalendarScreen(products = active, onOpenDetail = { detailId = it })
                else -> SettingsScreen(
                    vm = vm,
                    leadDays = leadDays,
                    family = family,
                    onOpenFamily = onOpenFamilyOrLogin,
                    onRequestNotificationPermission = {
                        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    onOpenTrash = { showTrashSheet = true },
                )
            }
        }
    }

    // The arguments are positional flag and setter pairs, so their order must match
    // AppDialogHost's parameters exactly. Each of the three onboarding callbacks writes
    // welcome_shown, so onboarding does not return on the next launch.
    AppDialogHost(
        vm,
        active,
        snackbar,
        cameraLauncher,
        notifPermLauncher,
        adding,
        { adding = it },
        batchAdding,
        { batchAdding = it },
        batchWaiting,
        { batchWaiting = it },
        batchReview,
        { batchReview = it },
        review,
        { review = it },
        editingId,
        { editingId = it },
        detailId,
        { detailId = it },
        stapleTargetForCapture,
        { stapleTargetForCapture = it },
        repurchasePrompt,
        { repurchasePrompt = it },
        onUndoRepurchase,
        showOnboarding,
        {
            settingsPrefs.edit().putBoolean("welcome_shown", true).apply()
            showOnboarding = false
            accountSettings = true
        },
        {
            settingsPrefs.edit().putBoolean("welcome_shown", true).apply()
            showOnboarding = false
            family = FamilySession.getFamily(context)
            // After onboarding completes, the family is reread and data refreshed. A pending
            // invite code opens family settings; otherwise the first-run guide opens.
            vm.refresh()
            if (!pendingInviteCode.isNullOrBlank()) familySettings = true else showFirstRunGuide = true
        },
        {
            settingsPrefs.edit().putBoolean("welcome_shown", true).apply()
            showOnboarding = false
            showFirstRunGuide = true
        },
        accountSettings,
        { accountSettings = it },
        familySettings,
        { familySettings = it },
        pendingInviteCode.orEmpty(),
        { pendingInviteCode = it },
        { family = FamilySession.getFamily(context) },
        showStatsSheet,
        { showStatsSheet = it },
        showTrashSheet,
        { showTrashSheet = it },
        onConsumeProduct,
        onDiscardProduct,
        onDeleteProduct,
    )

    // Dismissing the guide writes first_run_guide_seen and hides it. This function does not read
    // that flag; showFirstRunGuide is set only by the onboarding callbacks.
    if (showFirstRunGuide) {
        AppUsageGuideDialog(0, true) {
            settingsPrefs.edit().putBoolean("first_run_guide_seen", true).apply()
            showFirstRunGuide = false
        }
    }
}
