// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not
// served): a local tree of values by path with its value listeners; nothing is synced remotely.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    internal val values = mutableMapOf<String, Any?>()
    internal val listeners = mutableMapOf<String, MutableList<ValueEventListener>>()
    internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    val reference: DatabaseReference
        get() = DatabaseReference(this, "")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
