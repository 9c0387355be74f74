// Stand-in for com.amplitude.api.Amplitude (Amplitude Android SDK 2.x, not served): hands out the
// default AmplitudeClient.
package com.amplitude.api

object Amplitude {
    private val defaultInstance = AmplitudeClient()

    @JvmStatic
    fun getInstance(): AmplitudeClient = defaultInstance
}
