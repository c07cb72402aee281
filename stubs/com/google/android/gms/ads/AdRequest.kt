// Stand-in for AdMob's AdRequest (com.google.android.gms:play-services-ads, ads: plain stand-in): an empty ad request.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
