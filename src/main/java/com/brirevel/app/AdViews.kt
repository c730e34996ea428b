/*
 * Puts AdMob banner and native ads inside Compose through AndroidView. The banner is built once
 * with an anchored adaptive size for the screen width, loads its request on creation and is
 * destroyed on release. NativeAdCard first shows an ad AdMobManager already holds for the unit and
 * slot, and otherwise asks the manager to load one. It shows nothing until an ad arrives.
 * populateNativeAdView fills the headline, body, icon and call-to-action views of the inflated
 * layout, registers them and then hands the ad to the NativeAdView.
 */
package com.brirevel.app

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Compose wrappers for AdMob banner and native ads; ad loading goes through AdMobManager.
 */
@Composable
fun BannerAdView(
    modifier: Modifier = Modifier,
    adUnitId: String = AdMobManager.bannerAdUnitId,
) {
    // The width is in dp, which is the unit the adaptive banner size expects.
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                // Only the factory reads screenWidth, so the size is fixed when the AdView is
                // created and a later width change in the same composition does not resize it.
                setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidth))
                this.adUnitId = adUnitId
                // AdMob needs the size and unit id set before loadAd, so this call comes last.
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        // Leaving composition destroys the banner, which stops its loading and refresh.
        onRelease = { it.destroy() }
    )
}

/**
 * Shows a native ad card for one unit and slot, or takes no space while no ad is available.
 */
@Composable
fun NativeAdCard(
    modifier: Modifier = Modifier,
    adUnitId: String = AdMobManager.nativeAdUnitId,
    slotKey: String = "default",
) {
    // Keying on unit and slot shows a cached ad for this slot at once, and a new key drops the old
    // state. The generation key drops an ad the manager has destroyed and loads a new one.
    val generation = AdMobManager.nativeAdGeneration
    var nativeAd by remember(adUnitId, slotKey, generation) {
        mutableStateOf(AdMobManager.peekNativeAd(adUnitId, slotKey))
    }
    val context = LocalContext.current

    LaunchedEffect(adUnitId, slotKey, generation) {
        // When peek already found an ad, no request is sent for this key set.
        if (nativeAd != null) return@LaunchedEffect
        // A null result is ignored, so a failed load leaves the card empty until a key changes.
        AdMobManager.loadOrGetNativeAd(context, adUnitId, slotKey) { loaded ->
            if (loaded != null) nativeAd = loaded
        }
    }

    // Returning here emits no view at all, not a placeholder.
    val currentAd = nativeAd ?: return

    AndroidView(
        factory = { ctx ->
            val view = LayoutInflater.from(ctx).inflate(R.layout.item_native_ad, null) as NativeAdView
            populateNativeAdView(currentAd, view)
            view
        },
        modifier = modifier.fillMaxWidth(),
        update = { adView ->
            // Only repopulate when a different ad instance is bound to this view
            if (adView.tag !== currentAd) {
                // The factory does not set the tag, so the first update binds the same ad again
                // and records it in the tag.
                populateNativeAdView(currentAd, adView)
                adView.tag = currentAd
            }
        }
    )
}

fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
    // The layout must contain all four ids; a missing one throws a NullPointerException here.
    val headlineView = adView.findViewById<TextView>(R.id.ad_headline)!!
    val bodyView = adView.findViewById<TextView>(R.id.ad_body)!!
    val iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)!!
    val ctaView = adView.findViewById<TextView>(R.id.ad_call_to_action)!!

    adView.headlineView = headlineView
    headlineView.text = nativeAd.headline

    adView.bodyView = bodyView
    // GONE, not INVISIBLE, so a missing asset frees its space in the card.
    if (nativeAd.body != null) {
        bodyView.visibility = View.VISIBLE
        bodyView.text = nativeAd.body
    } else {
        bodyView.visibility = View.GONE
    }

    adView.iconView = iconView
    if (nativeAd.icon?.drawable != null) {
        iconView.visibility = View.VISIBLE
        iconView.setImageDrawable(nativeAd.icon?.drawable)
    } else {
        iconView.visibility = View.GONE
    }

    adView.callToActionView = ctaView
    if (nativeAd.callToAction != null) {
        ctaView.visibility = View.VISIBLE
        ctaView.text = nativeAd.callToAction
    } else {
        ctaView.visibility = View.GONE
    }

    // The asset views are registered before this call so that the ad is attached to views that are
    // already set.
    adView.setNativeAd(nativeAd)
}
