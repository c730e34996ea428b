/*
 * Manages AdMob ads from one process-wide object. It chooses test or real ad unit IDs, caches
 * native ads per slot, and loads and shows one rewarded ad at a time. init must run first: it
 * records whether the build is debuggable, restores the last ad mode from the "settings"
 * preferences, starts a background fetch of the server's mode, and initializes the SDK, which then
 * preloads a rewarded ad. Native and rewarded loads each merge concurrent requests into one SDK
 * call and hand the result to every queued callback. When the server mode changes, the rewarded ad
 * is dropped and cached native ads are destroyed, so later loads use the new unit IDs.
 */
package com.brirevel.app

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdMobManager {
    private const val TAG = "AdMobManager"

    const val TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
    const val REAL_BANNER_ID = "ca-app-pub-0000000000000000/BANNER_AD_UNIT_ID"

    const val TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
    const val REAL_REWARDED_ID = "ca-app-pub-0000000000000000/REWARDED_AD_UNIT_ID"

    const val TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
    const val REAL_NATIVE_ID = "ca-app-pub-0000000000000000/NATIVE_AD_UNIT_ID"

    /**
     * Real IDs are chosen only in a non-debuggable build whose mode equals "REAL" in any letter
     * case; e.g. "real" in a release build selects real units, while "TEST" or any other value
     * selects test IDs.
     */
    private fun shouldUseRealAds(): Boolean {
        if (isAppDebuggable()) return false // Debug 빌드에서는 항상 테스트 모드 유지
        return serverAdMode.equals("REAL", ignoreCase = true)
    }

    /**
     * Recomputed on every read, so a mode change from syncRemoteAdMode applies to the next load
     * without a restart.
     */
    val bannerAdUnitId: String
        get() = if (shouldUseRealAds()) REAL_BANNER_ID else TEST_BANNER_ID

    val rewardedAdUnitId: String
        get() = if (shouldUseRealAds()) REAL_REWARDED_ID else TEST_REWARDED_ID

    val nativeAdUnitId: String
        get() = if (shouldUseRealAds()) REAL_NATIVE_ID else TEST_NATIVE_ID

    // Debug 빌드 여부 (초기화 시점에 설정됨)
    private var isDebuggableBuild: Boolean = false

    /**
     * Volatile because syncRemoteAdMode writes it on an IO-dispatcher thread while loads read it
     * on other threads.
     */
    @Volatile
    var serverAdMode: String = "TEST"

    /**
     * The single shared rewarded ad; non-null means it can be shown at once, and it is cleared
     * after being shown, on a mode change, and on load failure.
     */
    private var rewardedAd: RewardedAd? = null
    private var isLoadingRewarded = false
    /**
     * Callbacks waiting on the in-flight rewarded load; this list's monitor also guards
     * isLoadingRewarded.
     */
    private val rewardedWaiters = mutableListOf<(Boolean) -> Unit>()

    // 네이티브 광고 캐시 — 앱 프로세스 전역에서 공유되며, 광고 로드 콜백과 UI 경로가
    // 동시에 접근하므로 ConcurrentHashMap 사용. 키는 "adUnitId:slotKey".
    private val cachedNativeAds = java.util.concurrent.ConcurrentHashMap<String, NativeAd>()
    /**
     * Keys with a native load in flight; this set's monitor also guards nativeWaiters.
     */
    private val loadingNativeKeys = mutableSetOf<String>()
    /**
     * Per-key callbacks for the in-flight load, removed in the same lock block that clears the key
     * from loadingNativeKeys.
     */
    private val nativeWaiters = mutableMapOf<String, MutableList<(NativeAd?) -> Unit>>()

    /** Bumped each time the cached native ads are destroyed, so the cards showing them load new ones. */
    var nativeAdGeneration by mutableStateOf(0)
        private set

    /**
     * Native ad 요청 시작 — 결과는 [onLoaded] 콜백으로 (실패 시 null). 동일 key 의 동시 요청은
     * 1개로 합쳐짐 (중복 AdLoader 호출 방지). cached ad 가 있으면 즉시 콜백.
     */
    fun loadOrGetNativeAd(
        context: Context,
        adUnitId: String,
        slotKey: String,
        onLoaded: (NativeAd?) -> Unit
    ): Unit {
        // E.g. unit "X" and slot "feed" give key "X:feed", so each unit and slot pair holds at
        // most one cached ad.
        val key = "$adUnitId:$slotKey"
        val cached = cachedNativeAds[key]
        if (cached != null) {
            onLoaded(cached)
            return
        }
        // The callback is queued first; Set.add returns false when a load for this key is already
        // running, so only the first caller builds an AdLoader and later callers wait for its
        // result.
        val shouldStart: Boolean = synchronized(loadingNativeKeys) {
            nativeWaiters.getOrPut(key) { mutableListOf() }.add(onLoaded)
            loadingNativeKeys.add(key)
        }
        if (!shouldStart) return

        val adLoader = AdLoader.Builder(context.applicationContext, adUnitId)
            .forNativeAd { ad ->
                val old = cachedNativeAds.put(key, ad)
                if (old != null && old !== ad) {
                    runCatching { old.destroy() }
                }
                // Waiters are removed under the lock but invoked outside it, so a callback that
                // calls loadOrGetNativeAd again cannot deadlock, and clearing the loading key lets
                // the next cache miss start a fresh load.
                val waiters: List<(NativeAd?) -> Unit> = synchronized(loadingNativeKeys) {
                    loadingNativeKeys.remove(key)
                    nativeWaiters.remove(key).orEmpty()
                }
                waiters.forEach { it(ad) }
            }
            .withAdListener(object : com.google.android.gms.ads.AdListener() {
                // A failure reports null to every waiter and leaves the cache unchanged, so the
                // next call for this key retries.
                override fun onAdFailedToLoad(error: com.google.android.gms.ads.LoadAdError) {
                    if (BuildConfig.DEBUG) Log.d("NativeAdCard", "Native ad failed to load ($slotKey): ${error.message}")
                    val waiters: List<(NativeAd?) -> Unit> = synchronized(loadingNativeKeys) {
                        loadingNativeKeys.remove(key)
                        nativeWaiters.remove(key).orEmpty()
                    }
                    waiters.forEach { it(null) }
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /** 이미 로드된 ad 가 있으면 즉시 반환, 없으면 null. */
    fun peekNativeAd(adUnitId: String, slotKey: String): NativeAd? = cachedNativeAds["$adUnitId:$slotKey"]

    /** 캐시된 네이티브 광고를 모두 비우고 destroy. */
    fun clearCachedNativeAds() {
        // The values are copied before the clear, so destroy runs only on ads the cache no longer
        // hands out.
        val toDestroy = cachedNativeAds.values.toList()
        cachedNativeAds.clear()
        nativeAdGeneration++
        toDestroy.forEach { runCatching { it.destroy() } }
    }

    private fun isAppDebuggable(): Boolean = isDebuggableBuild

    fun init(context: Context) {
        // Set before anything reads shouldUseRealAds, so even the first rewarded load in a
        // debuggable build uses test IDs.
        isDebuggableBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The mode saved by the last successful sync applies until the server answers; "TEST" is
        // used when nothing is stored.
        serverAdMode = prefs.getString("serverAdMode", "TEST") ?: "TEST"

        val appCtx = context.applicationContext
        syncRemoteAdMode(appCtx)

        // The rewarded ad is preloaded only after SDK initialization completes.
        MobileAds.initialize(context) {
            logDebug("AdMob Initialized (mode=$serverAdMode, debug=$isDebuggableBuild): ${it.adapterStatusMap}")
            loadRewardedAd(context)
        }
    }

    fun syncRemoteAdMode(context: Context) {
        // runCatching swallows any network or parsing failure, which leaves the current mode and
        // stored preference in place.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val connection = AiConnection.read(context)
                val serverApi = ServerApi(connection)
                val config = serverApi.request("/v1/auth/config", authenticated = false)
                // Uppercasing lets "real" or "Real" match; a missing field yields "TEST".
                val remoteMode = config.optString("adMode", "TEST").uppercase()
                
                // 서버에서 내려준 쿠팡 파트너스 동작 여부 저장
                val isCoupangActive = config.optBoolean("coupangPartnersActive", false)
                PriceTracker.updateRemotePartnersActive(context, isCoupangActive)

                // 알 수 없는 모드 값은 무시하고 기존 모드 유지
                if (remoteMode == "REAL" || remoteMode == "TEST") {
                    val oldMode = serverAdMode
                    serverAdMode = remoteMode
                    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit()
                        .putString("serverAdMode", remoteMode)
                        .apply()

                    // Reset work is posted to the main thread only on an actual change; e.g. TEST
                    // to REAL clears the rewarded ad, destroys native ads, then loads a rewarded
                    // ad with the real unit ID.
                    if (oldMode != remoteMode) {
                        val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
                        mainHandler.post {
                            rewardedAd = null
                            // 광고 모드 전환 시 이전 ad unit 의 native ad 들도 폐기
                            clearCachedNativeAds()
                            loadRewardedAd(context)
                        }
                    }
                }
            }
        }
    }

    fun loadRewardedAd(
        context: Context,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // A ready ad answers true at once without touching the waiter queue.
        if (rewardedAd != null) {
            onResult?.invoke(true)
            return
        }

        // While a load is in flight the callback just joins the queue; only the caller that sets
        // isLoadingRewarded calls RewardedAd.load.
        synchronized(rewardedWaiters) {
            if (onResult != null) {
                rewardedWaiters += onResult
            }
            if (isLoadingRewarded) return

            isLoadingRewarded = true
        }

        val rewardedUnitId = rewardedAdUnitId
        logDebug("Loading Rewarded Ad with UnitId: $rewardedUnitId")

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            context.applicationContext,
            rewardedUnitId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    logDebug("Rewarded ad loaded successfully.")
                    // The ad is stored and the flag cleared under one lock, so a caller arriving
                    // later sees either a load in progress or a ready ad, never neither.
                    val callbacksToRun = synchronized(rewardedWaiters) {
                        rewardedAd = ad
                        isLoadingRewarded = false

                        val copiedCallbacks = rewardedWaiters.toList()
                        rewardedWaiters.clear()
                        copiedCallbacks
                    }
                    callbacksToRun.forEach { it(true) }
                }

                // Every waiter gets false; no retry happens here, and the next loadRewardedAd call
                // starts a new attempt.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w(TAG, "Failed to load rewarded ad: ${error.message} (code: ${error.code})")
                    val callbacksToRun = synchronized(rewardedWaiters) {
                        rewardedAd = null
                        isLoadingRewarded = false

                        val copiedCallbacks = rewardedWaiters.toList()
                        rewardedWaiters.clear()
                        copiedCallbacks
                    }
                    callbacksToRun.forEach { it(false) }
                }
            }
        )
    }

    /** A batch analysis is behind a rewarded ad unless a subscription is active; an empty batch needs none. */
    fun shouldShowBatchAd(context: Context, itemCount: Int, isSubscribed: Boolean): Boolean =
        !isSubscribed && itemCount > 0

    /**
     * Reports exactly one outcome: a ready ad is shown at once, otherwise a load is awaited for up
     * to 3.5 seconds before giving up with UNAVAILABLE.
     */
    fun showRewardedAd(
        activity: Activity,
        onResult: (RewardedAdOutcome) -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            onResult(RewardedAdOutcome.UNAVAILABLE)
            return
        }

        val readyAd = rewardedAd
        if (readyAd != null) {
            showRewardedAdInternal(readyAd, activity, onResult)
            return
        }

        logDebug("Rewarded ad is not ready. Attempting fast load...")
        val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // Only runnables on the main looper read or set handled, so the timeout and the load
        // result cannot both report; whichever runs first wins.
        var handled = false

        val timeoutRunnable = Runnable {
            if (!handled) {
                handled = true
                Log.w(TAG, "Rewarded ad loading timed out. Proceeding without ad.")
                onResult(RewardedAdOutcome.UNAVAILABLE)
            }
        }
        
        // 최대 3.5초까지 로드를 기다린 뒤 광고 없이 진행
        mainHandler.postDelayed(timeoutRunnable, 3500L)

        // A load that finishes after the timeout still leaves the ad stored for next time, but its
        // callback returns early at the handled check.
        loadRewardedAd(activity) { success ->
            mainHandler.post {
                if (handled) return@post
                handled = true
                mainHandler.removeCallbacks(timeoutRunnable)
                
                val loadedAd = rewardedAd
                // The activity is checked again because it may have closed during the wait.
                if (success && loadedAd != null && !activity.isFinishing && !activity.isDestroyed) {
                    showRewardedAdInternal(loadedAd, activity, onResult)
                } else {
                    Log.w(TAG, "Rewarded ad load failed or empty. Proceeding.")
                    onResult(RewardedAdOutcome.UNAVAILABLE)
                }
            }
        }
    }

    private fun showRewardedAdInternal(
        ad: RewardedAd,
        activity: Activity,
        onResult: (RewardedAdOutcome) -> Unit
    ) {
        // The reward listener sets earnedReward; dismissal reads it to choose REWARDED or
        // DISMISSED_WITHOUT_REWARD.
        var earnedReward = false
        var finished = false

        // A shown ad cannot be reused, so finishOnce clears it and starts preloading the next one
        // before reporting; finished prevents a second report.
        fun finishOnce(outcome: RewardedAdOutcome) {
            if (finished) return
            finished = true
            rewardedAd = null
            loadRewardedAd(activity)
            onResult(outcome)
        }

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                logDebug("Rewarded ad dismissed (earnedReward=$earnedReward).")
                finishOnce(
                    if (earnedReward) RewardedAdOutcome.REWARDED
                    else RewardedAdOutcome.DISMISSED_WITHOUT_REWARD
                )
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.w(TAG, "Rewarded ad failed to show: ${adError.message}")
                finishOnce(RewardedAdOutcome.UNAVAILABLE)
            }

            override fun onAdShowedFullScreenContent() {
                logDebug("Rewarded ad showed.")
            }
        }

        // If show throws, no content callback is expected, so the outcome is reported here as
        // UNAVAILABLE.
        try {
            ad.show(activity) {
                logDebug("User earned reward: ${it.amount} ${it.type}")
                earnedReward = true
            }
        } catch (e: Exception) {
            Log.w(TAG, "Rewarded ad show threw exception: ${e.message}")
            finishOnce(RewardedAdOutcome.UNAVAILABLE)
        }
    }

    /**
     * Logging is limited to debug builds.
     */
    private fun logDebug(message: String) {
        if (BuildConfig.DEBUG) Log.d(TAG, message)
    }
}
