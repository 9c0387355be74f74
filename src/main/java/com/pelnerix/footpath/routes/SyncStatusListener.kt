/*
 * On each database value change, starts a sync if the fragment's isSearching flag is set;
 * otherwise it only sets the flag, so the next change syncs. Cancellation errors are ignored.
 */
package com.pelnerix.footpath.routes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.pelnerix.footpath.sync.SyncManager

class SyncStatusListener(
    val fragment: RouteListFragment
) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {}

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (fragment.isSearching) {
            val syncManager = SyncManager.instance
                ?: throw IllegalStateException("SyncManager must be initialized")
            syncManager.startSync()
        } else {
            fragment.isSearching = true
        }
    }
}
