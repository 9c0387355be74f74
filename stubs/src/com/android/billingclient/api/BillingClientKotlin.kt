// Stand-in for the Kotlin extensions of the Play billing client (com.android.billingclient:billing-ktx,
// not served by the registry): the suspend forms of queryPurchaseHistoryAsync and querySkuDetailsAsync
// of the served billing client, with their result holders. Only the members the app calls.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

data class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?
)

data class SkuDetailsResult(
    val billingResult: BillingResult,
    val skuDetailsList: List<SkuDetails>?
)

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult =
    suspendCoroutine { cont ->
        queryPurchaseHistoryAsync(skuType) { billingResult, records ->
            cont.resume(PurchaseHistoryResult(billingResult, records))
        }
    }

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    suspendCoroutine { cont ->
        querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            cont.resume(SkuDetailsResult(billingResult, skuDetailsList))
        }
    }
