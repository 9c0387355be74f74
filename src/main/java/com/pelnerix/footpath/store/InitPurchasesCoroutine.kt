/*
 * Asks this PurchaseManager for its products and ignores the returned result.
 */
package com.pelnerix.footpath.store

internal suspend fun PurchaseManager.initPurchasesCoroutine() {
    requestProducts()
}
