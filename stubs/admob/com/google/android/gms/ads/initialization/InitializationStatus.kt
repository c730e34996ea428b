// Stand-in for Google Mobile Ads SDK (play-services-ads): the status handed to MobileAds.initialize's listener.
package com.google.android.gms.ads.initialization

class InitializationStatus(val adapterStatusMap: Map<String, Any>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
