package com.pelnerix.footpath.sync

import com.pelnerix.footpath.auth.AuthManager

/**
 * Starts a sync once a user logs in. A logout needs nothing here: AuthManager.logout clears the
 * local data through SyncManager.logout itself.
 */
class AuthStateHandler(private val syncManager: SyncManager) : AuthManager.AuthListener {
    override fun onLoggedIn() {
        syncManager.startSyncIfSignedIn()
    }

    override fun onLogout(forced: Boolean) {
    }
}
