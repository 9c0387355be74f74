// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not
// served): a path in the local tree. A listener gets the current value once it is attached, on the
// main thread, as the real client does.
package com.google.firebase.database

class DatabaseReference internal constructor(private val database: FirebaseDatabase, val path: String) {
    val key: String?
        get() = path.substringAfterLast('/').ifEmpty { null }

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, "$path/${pathString.trim('/')}")

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        synchronized(database) { database.listeners.getOrPut(path) { mutableListOf() }.add(listener) }
        database.mainHandler.post {
            val attached = synchronized(database) { database.listeners[path]?.contains(listener) == true }
            if (attached) {
                listener.onDataChange(DataSnapshot(key, synchronized(database) { database.values[path] }))
            }
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        synchronized(database) { database.listeners[path]?.remove(listener) }
    }
}
