// Stand-in for com.google.firebase.FirebaseApp (Firebase Android SDK, not served): holds the
// application context that the other Firebase stand-ins read. A device's Firebase starts the default
// app itself before the app's code runs; here the first getInstance() starts it on the host's
// application.
package com.google.firebase

import android.app.ActivityThread
import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var defaultApp: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            defaultApp ?: FirebaseApp(context.applicationContext ?: context).also { defaultApp = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(this) {
            defaultApp ?: initializeApp(ActivityThread.currentApplication())!!
        }
    }
}
