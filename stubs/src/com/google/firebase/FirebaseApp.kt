// Stand-in for com.google.firebase.FirebaseApp (Firebase Android SDK, not served): holds the
// application context that the other Firebase stand-ins read.
package com.google.firebase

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
            defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
        }
    }
}
