/*
 * Keeps the app-level UI state for the welcome flow, the account and family settings panels, a
 * pending invite code, the usage guide and the stats and trash sheets, with local functions that
 * change it. The welcome and guide flags are read from and written to the private "settings"
 * SharedPreferences, so dismissing either one lasts across restarts. Each welcome exit marks
 * welcome_shown, then chooses the next screen: account settings, family settings or the usage
 * guide.
 */
package com.brirevel.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

// Callbacks run by the welcome, account, family, invite, usage guide and sheet controls.
@Composable
fun ExpiryApp(
    vm: AppViewModel,
    intentEvent: State<Intent?>,
    intentCounter: State<Int>,
) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions.
    val settingsPrefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    var family by remember { mutableStateOf(FamilySession.getFamily(context)) }
    // True until welcome_shown has been stored as true.
    var onboardingPending by remember { mutableStateOf(!settingsPrefs.getBoolean("welcome_shown", false)) }
    var accountSettings by remember { mutableStateOf(false) }
    var familySettings by remember { mutableStateOf(false) }
    var pendingInviteCode by remember { mutableStateOf("") }
    var showFirstRunGuide by remember { mutableStateOf(false) }
    var showStatsSheet by remember { mutableStateOf(false) }
    var showTrashSheet by remember { mutableStateOf(false) }

    fun dismissWelcome() {
        onboardingPending = false
        // apply writes in the background, while clearing onboardingPending hides the welcome at
        // once.
        settingsPrefs.edit().putBoolean("welcome_shown", true).apply()
        accountSettings = true
    }

    fun completeWelcomeSetup() {
        onboardingPending = false
        settingsPrefs.edit().putBoolean("welcome_shown", true).apply()
        // Reloads the family and the view model data after the flag is saved.
        family = FamilySession.getFamily(context)
        vm.refresh()
        vm.refreshAiSettings()
        // A pending invite for a signed-in user without a family opens the family settings first.
        if (pendingInviteCode.isNotBlank() && AccountSession.profile(context) != null && FamilySession.getFamily(context) == null) {
            familySettings = true
        } else if (!settingsPrefs.getBoolean("usage_guide_shown", false)) {
            showFirstRunGuide = true
        }
    }

    fun dismissWelcomeWithGuide() {
        onboardingPending = false
        settingsPrefs.edit().putBoolean("welcome_shown", true).apply()
        // Same guide check as in completeWelcomeSetup, without reloading the family or the view
        // model.
        if (!settingsPrefs.getBoolean("usage_guide_shown", false)) {
            showFirstRunGuide = true
        }
    }

    fun onAccountSettingsChange(value: Boolean) {
        accountSettings = value
    }

    fun onFamilySettingsChange(value: Boolean) {
        familySettings = value
    }

    fun onPendingInviteCodeChange(code: String) {
        pendingInviteCode = code
    }

    fun reloadFamily() {
        family = FamilySession.getFamily(context)
    }

    fun onStatsSheetChange(value: Boolean) {
        showStatsSheet = value
    }

    fun onTrashSheetChange(value: Boolean) {
        showTrashSheet = value
    }

    fun dismissUsageGuide() {
        showFirstRunGuide = false
        // Once stored, both welcome paths skip the guide.
        settingsPrefs.edit().putBoolean("usage_guide_shown", true).apply()
    }
}
