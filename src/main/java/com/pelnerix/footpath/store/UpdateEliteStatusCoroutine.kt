package com.pelnerix.footpath.store

/**
 * Waits for the elite status to refresh through PurchaseManager, and only then updates the
 * fragment's UI.
 */
internal suspend fun updateEliteStatusCoroutine(fragment: ManageEliteFragment) {
    val manager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
    manager.updateEliteStatus()
    fragment.updateUi()
}
