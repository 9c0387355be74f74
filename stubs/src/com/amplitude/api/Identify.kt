// Stand-in for com.amplitude.api.Identify (Amplitude Android SDK 2.x, not served): the user
// property operations sent by AmplitudeClient.identify.
package com.amplitude.api

import org.json.JSONObject

class Identify {
    internal val properties = JSONObject()

    fun set(property: String, value: String?): Identify {
        properties.put(property, value ?: JSONObject.NULL)
        return this
    }
}
