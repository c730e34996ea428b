// Stand-in for Google Mobile Ads SDK (play-services-ads): a native ad's assets.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

class NativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
) {
    fun destroy() {}

    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
