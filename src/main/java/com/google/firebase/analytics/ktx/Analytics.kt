/*
 * Gives Firebase a lazily created analytics instance for the whole process. The volatile field and
 * the second null check inside the lock make concurrent first callers create only one.
 */
@file:JvmName("AnalyticsKt")

package com.google.firebase.analytics.ktx

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

@Volatile
private var instance: FirebaseAnalytics? = null
private val lock = Any()

val Firebase.analytics: FirebaseAnalytics
  get() {
    if (instance == null) {
      synchronized(lock) {
        if (instance == null) {
          instance = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
        }
      }
    }

    return instance!!
  }
