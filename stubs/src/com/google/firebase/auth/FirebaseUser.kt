// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String) {
    fun reload(): Task<Void> = Tasks.forResult(null)
}
