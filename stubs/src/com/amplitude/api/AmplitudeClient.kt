// Stand-in for com.amplitude.api.AmplitudeClient (Amplitude Android SDK 2.x, not served): keeps
// events and user properties in memory once initialized; an opted-out client drops them. Nothing
// is uploaded.
package com.amplitude.api

import android.content.Context
import org.json.JSONObject

class AmplitudeClient {
    var apiKey: String? = null
        private set
    var userId: String? = null
        private set
    var isOptedOut = false
        private set
    val events = mutableListOf<Pair<String, JSONObject?>>()
    val userProperties = JSONObject()

    fun initialize(context: Context, apiKey: String): AmplitudeClient {
        this.apiKey = apiKey
        return this
    }

    fun logEvent(eventType: String, eventProperties: JSONObject?) {
        if (apiKey == null || isOptedOut) return
        synchronized(events) { events.add(eventType to eventProperties) }
    }

    fun setUserId(userId: String?): AmplitudeClient {
        this.userId = userId
        return this
    }

    fun identify(identify: Identify) {
        if (apiKey == null || isOptedOut) return
        synchronized(userProperties) {
            identify.properties.keys().forEach { userProperties.put(it, identify.properties.get(it)) }
        }
    }

    fun setOptOut(optOut: Boolean): AmplitudeClient {
        isOptedOut = optOut
        return this
    }
}
