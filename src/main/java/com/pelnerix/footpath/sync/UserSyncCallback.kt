/*
 * Once the task it listens to completes, with any outcome, it attaches a SyncValueListener to the
 * signed-in user's users/uid/sync node, so changes there trigger syncs. Without a signed-in user
 * nothing is attached.
 */
package com.pelnerix.footpath.sync

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class UserSyncCallback(private val syncManager: SyncManager) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
            FirebaseDatabase.getInstance().reference
                    .child("users").child(uid).child("sync")
                    .addValueEventListener(SyncValueListener(syncManager))
        }
    }
}
