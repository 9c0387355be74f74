// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not
// served): keeps the log lines, recorded exceptions and user id in memory while collection is on.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    private var collectionEnabled = true
    var userId: String = ""
        private set
    val logs = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun log(message: String) {
        if (collectionEnabled) synchronized(logs) { logs.add(message) }
    }

    fun recordException(throwable: Throwable) {
        if (collectionEnabled) synchronized(exceptions) { exceptions.add(throwable) }
    }

    // No crash report is kept between runs here.
    fun didCrashOnPreviousExecution(): Boolean = false

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
