// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served):
// the value at one path when a listener is called.
package com.google.firebase.database

class DataSnapshot(val key: String?, val value: Any?) {
    fun exists(): Boolean = value != null
}
