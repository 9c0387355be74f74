/*
 * Connects a BillingClient and reports its state, product details and elite status to one
 * Listener. setup stores the listener and either replays cached results or starts the connection.
 * Once connected, details are loaded through EliteStatusGoogleHandler and purchase history is
 * queried on an IO coroutine. Purchase updates are checked with the Footpath API, and each
 * returned status is stored and passed to the listener on the main dispatcher.
 */
package com.pelnerix.footpath.store

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.a
import com.android.billingclient.api.h_2
import com.pelnerix.footpath.BuildConfig
import com.pelnerix.footpath.api.DefaultApi
import com.pelnerix.footpath.api.FootpathApi
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.Receipt
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.network.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PurchaseManager(private val context: Context) : PurchasesUpdatedListener {
  interface Listener {
    fun onServiceConnected()
    fun onServiceDisconnected()

    fun onEliteStatusUpdated(status: EliteStatus)
    fun onError(error: ErrorResponse)

    fun onSkuDetailsResponse(skuDetails: List<h_2>)
  }

  private val footpathApi: FootpathApi = DefaultApi.footpath

  private val billingClient =
    BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
  /**
   * Incremented after each reconnect attempt; reconnecting stops once it reaches
   * STORE_BILLING_CLIENT_MAX_RETRIES.
   */
  private var billingClientRetries = 0
  private val eliteStatusGoogleHandler = EliteStatusGoogleHandler(billingClient, footpathApi)

  private var listener: Listener? = null
  private var skuDetails: List<h_2>? = null

  var eliteStatus: EliteStatus? = null
    private set

  /**
   * A listener set after the client is ready gets the cached status and details at once; otherwise
   * they arrive only after the connection succeeds. A new listener replaces the previous one.
   */
  fun setup(listener: Listener?) {
    this.listener = listener

    if (billingClient.isReady) {
      eliteStatus?.let { listener?.onEliteStatusUpdated(it) }
      listener?.onSkuDetailsResponse(skuDetails.orEmpty())
    } else {
      startConnection()
    }
  }

  override fun onPurchasesUpdated(
    result: BillingResult,
    purchases: MutableList<Purchase>?
  ) {
    Timber.d("Received purchases. ${result.responseCode}: ${result.debugMessage}.")

    // OK with no purchases refetches the status; with purchases each one is verified separately
    // from its original JSON and signature, so several purchases give several listener calls.
    // ITEM_ALREADY_OWNED also refetches; cancellation and other codes are only logged.
    when (result.responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        if (purchases.isNullOrEmpty()) {
          GlobalScope.launch {
            val response = fetchEliteStatus()
            response.value?.let { status ->
              setEliteStatus(status)
              withContext(Dispatchers.Main) { listener?.onEliteStatusUpdated(status) }
            }
            response.error?.let { error ->
              withContext(Dispatchers.Main) { listener?.onError(error) }
            }
          }
        } else {
          purchases.forEach { purchase ->
            Timber.d("Verifying purchase receipt $purchase.")
            val receipt = Receipt(purchase.originalJson, purchase.signature)
            GlobalScope.launch {
              val response = verifyReceipt(receipt)
              response.value?.let { status ->
                setEliteStatus(status)
                withContext(Dispatchers.Main) { listener?.onEliteStatusUpdated(status) }
              }
              response.error?.let { error ->
                withContext(Dispatchers.Main) { listener?.onError(error) }
              }
            }
          }
        }
      }
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
        GlobalScope.launch {
          val response = fetchEliteStatus()
          response.value?.let { status ->
            setEliteStatus(status)
            withContext(Dispatchers.Main) { listener?.onEliteStatusUpdated(status) }
          }
          response.error?.let { error ->
            withContext(Dispatchers.Main) { listener?.onError(error) }
          }
        }
      }
      BillingClient.BillingResponseCode.USER_CANCELED -> {
        Timber.d("Purchase cancelled by the user.")
      }
      else -> {
        Timber.d(result.debugMessage)
      }
    }
  }

  private fun startConnection() {
    billingClient.startConnection(
      object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
          listener?.onServiceDisconnected()
          // Each disconnect notifies the listener and, while under the limit, reconnects through
          // this same method.
          if (billingClientRetries < BuildConfig.STORE_BILLING_CLIENT_MAX_RETRIES) {
            Timber.d("Billing client is not ready. Attempting to reconnect.")
            startConnection()
            billingClientRetries++
          }
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
          Timber.d(
            "Store billing client connection established. ${billingResult.responseCode}: ${billingResult.debugMessage}."
          )
          if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            listener?.onServiceConnected()

            // Details are handled before purchases are queried; a failed details request passes an
            // empty list on.
            CoroutineScope(Dispatchers.IO).launch {
              handleSkuDetails(queryDetails().value.orEmpty())
              queryPurchases()
            }
          } else {
            Timber.e(
              "Store billing client connection failed. ${billingResult.responseCode}: ${billingResult.debugMessage}."
            )
          }
        }
      }
    )
  }

  private suspend fun queryDetails(): Response<List<h_2>> {
    return withContext(Dispatchers.IO) { eliteStatusGoogleHandler.queryDetails() }
  }

  private suspend fun queryPurchases() {
    val subs = withContext(Dispatchers.IO) { billingClient.a("subs") }
    Timber.d("Queried subscriptions: $subs.")
  }

  private fun handleSkuDetails(skuDetails: List<h_2>) {
    // Sorted before caching, so setup replays the same order; delivery to the listener moves to
    // the main dispatcher.
    this@PurchaseManager.skuDetails = skuDetails.sortedBy { it.b() }
    CoroutineScope(Dispatchers.Main).launch { listener?.onSkuDetailsResponse(this@PurchaseManager.skuDetails.orEmpty()) }
  }

  private suspend fun verifyReceipt(receipt: Receipt): Response<EliteStatus> =
    footpathApi.verifyReceipt(receipt)

  private suspend fun fetchEliteStatus(): Response<EliteStatus> =
    footpathApi.getEliteStatus()

  /**
   * The single place eliteStatus is assigned; the status is kept in memory only.
   */
  private fun setEliteStatus(status: EliteStatus) {
    eliteStatus = status
  }
}
