/*
 * Connects a Firebase Realtime Database listener to SyncManager. Every data change at the watched
 * node starts a sync round or queues one, and a cancelled listener is only logged as a sync error.
 */
package com.pelnerix.footpath.sync

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.pelnerix.footpath.analytics.Analytics

class SyncValueListener(private val syncManager: SyncManager) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        Analytics.logEventWithMessage(Analytics.AnalyticsEvent.SyncError,
                error.message,
                mapOf("type" to "firebase_error"))
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        syncManager.startSync()
    }
}
