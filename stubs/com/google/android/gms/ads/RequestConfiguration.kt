// Stand-in for AdMob's RequestConfiguration (com.google.android.gms:play-services-ads, ads: plain stand-in): the test device ids for ad requests.
package com.google.android.gms.ads

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()

        fun setTestDeviceIds(testDeviceIds: List<String>): Builder {
            this.testDeviceIds = testDeviceIds.toList()
            return this
        }

        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}
