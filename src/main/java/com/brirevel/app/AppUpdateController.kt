/*
 * Runs the in-app update check for one activity. On first start it fetches a version policy from
 * the server (falling back to a copy cached in shared preferences), then asks Play's app update
 * manager for update info. From that it either starts an immediate or flexible Play flow, or sets
 * a manual prompt for the UI. The Compose state fields showRestartPrompt and manualPrompt are what
 * the UI observes, and the UI reports back through the complete, dismiss and execute methods. The
 * install-state listener and the activity-result launcher also write those fields, and onDestroy
 * must be called to unregister the listener and cancel pending work.
 */
package com.brirevel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateController(
    private val activity: ComponentActivity
) {
    private val appUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Main.immediate keeps coroutine continuations on the main thread, so the Compose state writes
     * after the IO fetch happen there; SupervisorJob stops one failed child from cancelling the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Limits onStartCheck to a single run per controller instance.
     */
    private var hasCheckedOnStart = false
    /**
     * Starts from the cached policy so the result callback and launch-failure path have thresholds
     * before the network fetch finishes.
     */
    private var latestPolicy: RemoteUpdatePolicy = readCachedPolicy(activity)
    /**
     * Remembers which flow type was launched so the result callback can tell whether a cancelled
     * or failed flow was an immediate one.
     */
    private var inFlightUpdateType: Int? = null

    /**
     * Set when a flexible download has finished; cleared by completeDownloadedUpdate or
     * dismissRestartPrompt.
     */
    var showRestartPrompt by mutableStateOf(false)
        private set

    /**
     * Non-null while the UI should show a manual update prompt; forced prompts are cleared only
     * when a Play flow launches from executeManualPromptAction.
     */
    var manualPrompt by mutableStateOf<ManualUpdatePrompt?>(null)
        private set

    /**
     * Reacts only to the DOWNLOADED state; progress and other states are ignored.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showRestartPrompt = true
        }
    }

    /**
     * Registered during construction because the Activity Result API rejects registration once the
     * activity is STARTED.
     */
    private val updateLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val type = inFlightUpdateType
        inFlightUpdateType = null
        // Only a non-OK result from an immediate flow falls back; a declined flexible flow leaves
        // no prompt.
        if (type == AppUpdateType.IMMEDIATE && result.resultCode != Activity.RESULT_OK) {
            // Installed version code of this build
            val currentVersion = BuildConfig.VERSION_CODE
            // Rechecks against latestPolicy, so with a minimum of 20 a build at 19 gets a forced
            // prompt, while a build at 20 may decline.
            if (currentVersion < latestPolicy.minVersionCode) {
                manualPrompt = ManualUpdatePrompt(
                    isForced = true,
                    isPlayStoreInstall = isInstalledFromPlayStore(activity),
                    targetVersionCode = latestPolicy.minVersionCode,
                    notice = latestPolicy.updateNotice
                )
            }
        }
    }

    init {
        // Failures are swallowed so construction never throws; restart prompts then come only from
        // the info checks.
        runCatching { appUpdateManager.registerListener(installStateListener) }
    }

    fun onStartCheck() {
        if (hasCheckedOnStart) return
        hasCheckedOnStart = true
        scope.launch {
            val policy = fetchRemotePolicy()
            latestPolicy = policy
            // The fetch suspends, so the activity may have finished before it returns.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            checkPlayAndFallback(policy = policy, isResume = false)
        }
    }

    /**
     * Handles only a finished download or an immediate flow left in progress; unlike the start
     * check it never sets a manual prompt.
     */
    fun onResumeCheck() {
        if (activity.isFinishing || activity.isDestroyed) return
        runCatching {
            appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    showRestartPrompt = true
                } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    launchPlayUpdateFlow(info, AppUpdateType.IMMEDIATE)
                }
            }
        }
    }

    fun onDestroy() {
        runCatching { appUpdateManager.unregisterListener(installStateListener) }
        // After cancelling, the scope accepts no new work, so the controller should not be reused.
        scope.cancel()
    }

    fun completeDownloadedUpdate() {
        showRestartPrompt = false
        // Asks Play to install the downloaded update, which restarts the app.
        runCatching { appUpdateManager.completeUpdate() }
    }

    fun dismissRestartPrompt() {
        showRestartPrompt = false
    }

    fun dismissManualPrompt() {
        // Forced prompts cannot be dismissed; dismissing a flexible one starts the cooldown for
        // its target version.
        val prompt = manualPrompt ?: return
        if (!prompt.isForced) {
            recordFlexiblePromptShown(activity, prompt.targetVersionCode)
            manualPrompt = null
        }
    }

    fun executeManualPromptAction() {
        val prompt = manualPrompt ?: return
        // A flexible prompt is closed and recorded right away, while a forced one stays visible
        // unless a Play flow actually launches.
        if (!prompt.isForced) {
            recordFlexiblePromptShown(activity, prompt.targetVersionCode)
            manualPrompt = null
        }
        if (prompt.isPlayStoreInstall) {
            runCatching {
                appUpdateManager.appUpdateInfo
                    .addOnSuccessListener { info ->
                        val type = if (prompt.isForced) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
                        // The Play flow is used only when the needed type (immediate if forced) is
                        // allowed; otherwise, and on any failure, the store page opens instead.
                        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                            info.isUpdateTypeAllowed(type)
                        ) {
                            manualPrompt = null
                            launchPlayUpdateFlow(info, type)
                        } else {
                            openPlayStorePage()
                        }
                    }
                    .addOnFailureListener {
                        openPlayStorePage()
                    }
            }.onFailure {
                openPlayStorePage()
            }
        } else {
            // Installs not from Play are sent to the web download page.
            openWebApkDownload()
        }
    }

    /**
     * Returns the server policy or, if any step throws, the cached one; keys missing from the
     * response keep their cached values.
     */
    private suspend fun fetchRemotePolicy(): RemoteUpdatePolicy {
        val cached = readCachedPolicy(activity)
        return withContext(Dispatchers.IO) {
            runCatching {
                val conn = AiConnection.read(activity)
                val api = ServerApi(conn)
                val conf = api.request("/v1/auth/config", authenticated = false)
                // Clamping keeps minVersionCode at least 1 and latestVersionCode at least 0, so a
                // response of 0 and -3 becomes 1 and 0.
                val remotePolicy = RemoteUpdatePolicy(
                    minVersionCode = conf.optInt("minVersionCode", cached.minVersionCode).coerceAtLeast(1),
                    latestVersionCode = conf.optInt("latestVersionCode", cached.latestVersionCode).coerceAtLeast(0),
                    updateNotice = conf.optString("updateNotice", cached.updateNotice).trim()
                )
                // The cache is updated only when the whole fetch succeeds.
                saveCachedPolicy(activity, remotePolicy)
                remotePolicy
            }.getOrDefault(cached)
        }
    }

    /**
     * Checks in order: finished download, immediate flow in progress, then an available Play
     * update, before falling back to the policy prompt. isResume suppresses the fallback when Play
     * info cannot be obtained.
     */
    private fun checkPlayAndFallback(policy: RemoteUpdatePolicy, isResume: Boolean) {
        // Installed version code of this build
        val currentVersion = BuildConfig.VERSION_CODE
        // For example, with a minimum of 15 a build with version code 14 must update, and with a
        // minimum of 14 it need not.
        val mustForce = currentVersion < policy.minVersionCode
        val playStoreInstall = isInstalledFromPlayStore(activity)
        runCatching {
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                        showRestartPrompt = true
                        return@addOnSuccessListener
                    }

                    // If an immediate flow is already in progress, re-attach instead of prompting again.
                    if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        launchPlayUpdateFlow(info, AppUpdateType.IMMEDIATE)
                        return@addOnSuccessListener
                    }

                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        // If a forced update is needed but Play disallows IMMEDIATE, control falls
                        // through to a forced manual prompt.
                        if (mustForce && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            launchPlayUpdateFlow(info, AppUpdateType.IMMEDIATE)
                            return@addOnSuccessListener
                        }
                        // When a flexible update is allowed, this returns even while the cooldown
                        // holds, so no fallback prompt replaces it.
                        if (!mustForce && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            val targetVersion = info.availableVersionCode()
                            if (shouldShowFlexiblePrompt(activity, targetVersion)) {
                                recordFlexiblePromptShown(activity, targetVersion)
                                launchPlayUpdateFlow(info, AppUpdateType.FLEXIBLE)
                            }
                            return@addOnSuccessListener
                        }
                    }

                    // Also reached when Play reports no update, as for sideloaded installs, so the
                    // server policy decides.
                    handleFallbackPrompt(policy, currentVersion, mustForce, playStoreInstall)
                }
                .addOnFailureListener { e ->
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Play appUpdateInfo unavailable: ${e.message}")
                    }
                    if (!isResume) {
                        handleFallbackPrompt(policy, currentVersion, mustForce, playStoreInstall)
                    }
                }
        }.onFailure {
            if (!isResume) {
                handleFallbackPrompt(policy, currentVersion, mustForce, playStoreInstall)
            }
        }
    }

    private fun handleFallbackPrompt(
        policy: RemoteUpdatePolicy,
        currentVersion: Int,
        mustForce: Boolean,
        isPlayStoreInstall: Boolean
    ) {
        // A forced prompt is set whatever the install source.
        if (mustForce) {
            manualPrompt = ManualUpdatePrompt(
                isForced = true,
                isPlayStoreInstall = isPlayStoreInstall,
                targetVersionCode = policy.minVersionCode,
                notice = policy.updateNotice
            )
            return
        }
        // An optional prompt is offered only to installs not from Play, when the policy's latest
        // version is newer and the cooldown allows; it is recorded only on dismiss or action.
        if (!isPlayStoreInstall &&
            policy.latestVersionCode > currentVersion &&
            shouldShowFlexiblePrompt(activity, policy.latestVersionCode)
        ) {
            manualPrompt = ManualUpdatePrompt(
                isForced = false,
                isPlayStoreInstall = false,
                targetVersionCode = policy.latestVersionCode,
                notice = policy.updateNotice
            )
        }
    }

    private fun launchPlayUpdateFlow(info: AppUpdateInfo, updateType: Int) {
        runCatching {
            // Set before starting so the result callback sees the type.
            inFlightUpdateType = updateType
            val options = AppUpdateOptions.newBuilder(updateType).build()
            appUpdateManager.startUpdateFlowForResult(info, updateLauncher, options)
        }.onFailure { e ->
            inFlightUpdateType = null
            Log.w(TAG, "Failed to launch Play update flow ($updateType): ${e.message}")
            // A failed immediate launch becomes a forced manual prompt built from latestPolicy.
            if (updateType == AppUpdateType.IMMEDIATE) {
                manualPrompt = ManualUpdatePrompt(
                    isForced = true,
                    isPlayStoreInstall = isInstalledFromPlayStore(activity),
                    targetVersionCode = latestPolicy.minVersionCode,
                    notice = latestPolicy.updateNotice
                )
            }
        }
    }

    private fun openPlayStorePage() {
        val pkg = activity.packageName
        // The market scheme opens the Play Store app; if no activity handles it, the catch tries
        // the web page.
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            activity.startActivity(marketIntent)
        } catch (e: Exception) {
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            runCatching { activity.startActivity(webIntent) }
        }
    }

    private fun openWebApkDownload() {
        val endpoint = AiConnection.read(activity).endpoint.trim()
        val base = runCatching {
            val u = URI(endpoint)
            val port = if (u.port > 0 && u.port != 443 && u.port != 80) ":${u.port}" else ""
            if (u.scheme != null && u.host != null) "${u.scheme}://${u.host}$port" else null
        }.getOrNull() ?: "https://www.downloads.example"
        // Debug builds point at a different download path than release builds.
        val path = if (BuildConfig.DEBUG) "/download" else "/download/release"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$base$path")).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        runCatching { activity.startActivity(intent) }
    }

    /**
     * Unset keys give a minimum of 1, a latest of 0 and an empty notice, so a fresh install is
     * never forced.
     */
    private fun readCachedPolicy(context: Context): RemoteUpdatePolicy {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return RemoteUpdatePolicy(
            minVersionCode = prefs.getInt(KEY_MIN_VERSION, 1).coerceAtLeast(1),
            latestVersionCode = prefs.getInt(KEY_LATEST_VERSION, 0).coerceAtLeast(0),
            updateNotice = prefs.getString(KEY_UPDATE_NOTICE, "").orEmpty()
        )
    }

    private fun saveCachedPolicy(context: Context, policy: RemoteUpdatePolicy) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_MIN_VERSION, policy.minVersionCode)
            .putInt(KEY_LATEST_VERSION, policy.latestVersionCode)
            .putString(KEY_UPDATE_NOTICE, policy.updateNotice)
            .apply()
    }

    /**
     * A new target version is always shown; the same version is shown again only after the
     * cooldown. With version 42 recorded at time T, 42 is blocked at T+23h, allowed at T+24h, and
     * 43 is allowed at once. The default of -1 means nothing was recorded.
     */
    private fun shouldShowFlexiblePrompt(context: Context, targetVersionCode: Int): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastVersion = prefs.getInt(KEY_LAST_FLEX_VER, -1)
        val lastTime = prefs.getLong(KEY_LAST_FLEX_TIME, 0L)
        if (lastVersion != targetVersionCode) return true
        val now = System.currentTimeMillis()
        return now - lastTime >= FLEXIBLE_COOLDOWN_MS
    }

    private fun recordFlexiblePromptShown(context: Context, targetVersionCode: Int) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_FLEX_VER, targetVersionCode)
            .putLong(KEY_LAST_FLEX_TIME, System.currentTimeMillis())
            .apply()
    }

    private fun isInstalledFromPlayStore(context: Context): Boolean {
        return runCatching {
            // Android 11 (API 30) and later use getInstallSourceInfo, and older versions use the
            // deprecated call.
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
            // Any exception, or a missing installer, counts as not from Play.
            installer == "com.android.vending"
        }.getOrDefault(false)
    }

    companion object {
        private const val TAG = "AppUpdateController"
        private const val PREF_NAME = "settings"
        private const val KEY_MIN_VERSION = "remoteMinVersionCode"
        private const val KEY_LATEST_VERSION = "remoteLatestVersionCode"
        private const val KEY_UPDATE_NOTICE = "remoteUpdateNotice"
        private const val KEY_LAST_FLEX_VER = "lastFlexibleUpdatePromptVersion"
        private const val KEY_LAST_FLEX_TIME = "lastFlexibleUpdatePromptTime"
        /**
         * 24 hours in milliseconds, which is 86,400,000.
         */
        private const val FLEXIBLE_COOLDOWN_MS = 24L * 60L * 60L * 1000L
    }
}
