// Stand-in for Google Mobile Ads SDK (play-services-ads): the native ad loader. No network: a load hands the
// listener one fixed test native ad, on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(
    private val onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            onNativeAdLoaded?.onNativeAdLoaded(
                NativeAd("Test Ad: 기한톡", "This is a test native ad.", "Open", null)
            )
            adListener?.onAdLoaded()
        }
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { onNativeAdLoaded = listener }

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun build(): AdLoader = AdLoader(onNativeAdLoaded, adListener)
    }
}
