// Stand-in for com.google.firebase.remoteconfig.ktx (Firebase Remote Config KTX, not served):
// the Firebase.remoteConfig extension property.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
