package com.pelnerix.footpath.store

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.pelnerix.footpath.api.responses.ErrorResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class PurchaseManager {

	/**
	 * Both jobs run concurrently in scope, but the elite status update is awaited before the
	 * product listing result is returned.
	 */
	private suspend fun requestProductsResult(scope: CoroutineScope): List<Any?> {
		// Load product listings
		val productDetailsResponse = scope.async { getProductListings() }

		val eliteStatusResponse = scope.async { updateEliteStatus() }
		eliteStatusResponse.await()

		// A null listing yields an empty list, never a list holding null.
		return productDetailsResponse.await()?.let { listOf(it) } ?: emptyList()
	}

	inner class BillingStartListener(
		private val connectionAttempt: Ref.BooleanRef,
		private val continuation: Continuation<ErrorResponse?>
	) : BillingClientStateListener {
		override fun onBillingSetupFinished(billingResult: BillingResult) {
			// A continuation may be resumed only once; a second resume throws
			// IllegalStateException.
			if (connectionAttempt.element) {
				// guards against double calls
				l.a.a.b("Billing client duplicate callback")
				return
			}
			// Set before resuming so any later callback is ignored.
			connectionAttempt.element = true
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				l.a.a.a("Billing client connected")
				continuation.resume(null)
			} else {
				l.a.a.b(
					"unable to connect to billing client " +
						"${responseCodeName(billingResult.responseCode)}: ${billingResult.debugMessage}"
				)
				continuation.resume(
					ErrorResponse(billingResult.responseCode, billingResult.debugMessage)
				)
			}
			// Cleared after either outcome, but not on a duplicate call.
			loadingBillingClient = false
		}

		override fun onBillingServiceDisconnected() {
			l.a.a.a("Billing client disconnected")
		}
	}
}
