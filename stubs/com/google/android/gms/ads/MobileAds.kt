// Stand-in for AdMob's MobileAds (com.google.android.gms:play-services-ads, ads: plain stand-in): keeps the process-wide request configuration.
package com.google.android.gms.ads

object MobileAds {
    @Volatile
    private var requestConfiguration: RequestConfiguration? = null

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }
}
