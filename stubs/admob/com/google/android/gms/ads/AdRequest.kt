// Stand-in for Google Mobile Ads SDK (play-services-ads): an ad request (the app sets nothing on it).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
