package com.pelnerix.footpath.store

import com.pelnerix.footpath.auth.AuthManager.AuthListener
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PurchaseLoginListener internal constructor(private val purchaseManager: PurchaseManager)
    : AuthListener {
    /**
     * onLoggedIn is not suspending, so updateEliteStatus runs in GlobalScope, not bound to any caller's
     * lifecycle.
     */
    override fun onLoggedIn() {
        GlobalScope.launch {
            purchaseManager.updateEliteStatus()
        }
    }

    /**
     * Logout needs no purchase handling here.
     */
    override fun onLogout(shouldChangeActivity: Boolean) {
    }
}
