// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not served): no Firebase
// sign-in is made by the app, so there is no current user.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
