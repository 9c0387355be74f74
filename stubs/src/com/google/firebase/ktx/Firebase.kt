// Stand-in for com.google.firebase.ktx.Firebase (Firebase common KTX, not served): the receiver
// of the Firebase.analytics / crashlytics / remoteConfig extension properties.
package com.google.firebase.ktx

object Firebase
