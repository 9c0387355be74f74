// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (Firebase Remote Config,
// not served): one config value; an unknown key reads as the static default false.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue(private val value: String?) {
    fun asString(): String = value.orEmpty()

    fun asBoolean(): Boolean = value?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")
}
