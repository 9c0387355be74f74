@file:JvmName("AnalyticsKt")

package com.google.firebase.analytics.ktx

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/**
 * Volatile so the unlocked check sees an instance written by another thread.
 */
@Volatile
private var a: FirebaseAnalytics? = null
private val b = Any()

/**
 * The first call needs the default FirebaseApp to be initialized already.
 */
val Firebase.analytics: FirebaseAnalytics
  get() {
    if (a == null) {
      synchronized(b) {
        if (a == null) {
          a = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
        }
      }
    }

    return a!!
  }
