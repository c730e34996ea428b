// Stand-in for Google Mobile Ads SDK (play-services-ads): the banner view. No network: a loaded banner is a
// plain "Test Ad" label of the banner's size.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        val density = resources.displayMetrics.density
        removeAllViews()
        addView(TextView(context).apply {
            text = "Test Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE))
            minHeight = ((adSize?.height ?: 50) * density).toInt()
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Releases the banner: the loaded ad is removed. */
    fun destroy() {
        removeAllViews()
    }
}
