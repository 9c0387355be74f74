/*
 * Forwards Timber logs of info priority and above to Crashlytics as log messages and records any
 * attached throwable as a non-fatal exception. Verbose and debug logs are dropped.
 */
package com.pelnerix.footpath

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree(private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()) : Timber.Tree() {
  protected override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    if (priority == Log.VERBOSE || priority == Log.DEBUG) {
      return
    }

    crashlytics.log(message)

    if (t != null) {
      crashlytics.recordException(t)
    }
  }
}
