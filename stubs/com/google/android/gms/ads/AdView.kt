// Stand-in for AdMob's AdView (com.google.android.gms:play-services-ads, ads: plain stand-in): a banner view that loads and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/** Keeps the unit id and size it is given; [loadAd] requests nothing, so the view stays empty. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    fun loadAd(request: AdRequest) {
        // No ad network here: nothing to load or show.
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
