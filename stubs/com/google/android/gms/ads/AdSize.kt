// Stand-in for AdMob's AdSize (com.google.android.gms:play-services-ads, ads: plain stand-in): a banner size in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize private constructor(private val widthDp: Int, private val heightDp: Int) {

    override fun toString(): String = "${widthDp}x$heightDp"

    companion object {
        /** An anchored adaptive banner [width] dp wide; this stand-in always makes it 50 dp high. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
                AdSize(width, 50)
    }
}
