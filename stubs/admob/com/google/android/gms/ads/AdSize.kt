// Stand-in for Google Mobile Ads SDK (play-services-ads): banner sizes in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** An anchored adaptive banner: the given width, a height of about 15% of it, within 50..90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, (width * 0.15f).toInt().coerceIn(50, 90))
    }
}
