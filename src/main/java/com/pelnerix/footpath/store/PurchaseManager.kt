/*
 * Keeps the app's elite status in step with Play billing and the Footpath server. The manager
 * connects the BillingClient when a call needs it, loads product listings from the server and
 * caches the matching SkuDetails. It then sends purchase tokens as a Receipt to the server, which
 * answers with an EliteStatus. That status is held in eliteStatus, mirrored to shared preferences
 * and read by the tier queries. Purchase results arrive through onPurchasesUpdated and reach the
 * listener from main-dispatcher coroutines, while loadingBillingClient is shared by every
 * connection attempt.
 */
package com.pelnerix.footpath.store

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.querySkuDetails
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.api.ApiResult
import com.pelnerix.footpath.api.Failure
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.Success
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.eliteTier
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.ProductResponse
import com.pelnerix.footpath.api.responses.PurchaseItem
import com.pelnerix.footpath.api.responses.Receipt
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.utils.ConnectivityLiveData
import com.pelnerix.footpath.utils.PeriodFormatter
import com.squareup.moshi.JsonDataException
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Currency
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Also serves as the billing client's purchase listener, so each flow launched here reports back
 * through onPurchasesUpdated.
 */
class PurchaseManager(private val context: Context) : PurchasesUpdatedListener {
  private val billingClient: BillingClient = BillingClient.newBuilder(context)
      .setListener(this)
      .enablePendingPurchases()
      .build()
  /**
   * Purchase history records from the latest queryPurchases call; empty until that runs, and
   * changeSubscription searches only this list.
   */
  private var purchases: List<PurchaseHistoryRecord>
  /**
   * Server product listing; each getProductListings call overwrites it, with null when the request
   * fails.
   */
  var productResponse: ProductResponse? = null
    private set
  /**
   * SkuDetails keyed by sku, filled by the subscription and in-app queries and by getSkuDetails; a
   * later result for the same sku replaces the earlier one.
   */
  private var skuDetailsMap: MutableMap<String, SkuDetails> = mutableMapOf()
  private val preferences: ConnectivityLiveData = ConnectivityLiveData(context)

  /**
   * Every assignment, including the restore in init, writes the status as JSON under
   * "fph_elite_status" in the auth manager's preferences (or removes that key for null) and
   * refreshes analytics user properties, so AuthManager must exist before the first write.
   */
  var eliteStatus: EliteStatus? = null
    set(newEliteStatus) {
      field = newEliteStatus

      // Store the elite status in shared preferences
      val authManager = AuthManager.requireInstance()
      if (newEliteStatus != null) {
        val eliteStatusJson = EliteStatus.jsonAdapter.toJson(newEliteStatus)
        authManager.preferences.edit().putString("fph_elite_status", eliteStatusJson).apply()
      } else {
        authManager.preferences.edit().remove("fph_elite_status").apply()
      }

      // Update analytics user properties
      Analytics.updateUserProperties(context)
    }
  /**
   * Receives purchase outcomes from onPurchasesUpdated; when null, a verified status is still
   * stored by verifyPurchases but errors go nowhere.
   */
  var listener: PurchaseListener? = null

  interface PurchaseListener {
    fun onEliteStatusUpdated(eliteStatus: EliteStatus)
    fun onError(error: ErrorResponse)
  }

  /**
   * Registers for login changes before restoring the saved status; a stored value that fails to
   * parse leaves eliteStatus null.
   */
  init {
    AuthManager.requireInstance().addListener(PurchaseLoginListener(this))

    // Restore the previous elite status from local storage
    val authManager = AuthManager.requireInstance()
    val eliteStatusJson = authManager.preferences.getString("fph_elite_status", null)
    try {
      eliteStatus = eliteStatusJson?.let { EliteStatus.jsonAdapter.fromJson(it) }
    } catch (e: JsonDataException) {
      // A stored status that can't be parsed is ignored
    }

    // Products are fetched before the status is verified, one after the other, on a background
    // coroutine not tied to any screen.
    GlobalScope.launch {
      requestProducts()
      updateEliteStatus()
    }

    purchases = listOf()
  }

  /**
   * Maps billing codes to fixed snake_case labels for logs and ErrorResponse text; unlisted codes
   * become "unknown_error_" plus the number, e.g. 99 gives "unknown_error_99".
   */
  private fun responseCodeToString(responseCode: Int): String {
    return when (responseCode) {
      BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
        "billing_unavailable"
      BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
        "developer_error"
      BillingClient.BillingResponseCode.ERROR ->
        "error"
      BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
        "feature_not_supported"
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
        "item_already_owned"
      BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
        "item_not_owned"
      BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
        "item_unavailable"
      BillingClient.BillingResponseCode.OK ->
        "ok"
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
        "service_disconnected"
      BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->
        "service_timeout"
      BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
        "service_unavailable"
      BillingClient.BillingResponseCode.USER_CANCELED ->
        "user_cancelled"
      else ->
        "unknown_error_$responseCode"
    }
  }

  /**
   * Only opens the Play purchase UI; the returned code is logged, and the purchase outcome arrives
   * later in onPurchasesUpdated.
   */
  fun launchPurchaseFlow(skuDetails: SkuDetails, activity: Activity) {
    val purchaseParams = BillingFlowParams.newBuilder()
        .setSkuDetails(skuDetails).build()

    val response = billingClient.launchBillingFlow(activity, purchaseParams).responseCode

    Timber.d("Purchasing ${skuDetails.sku}: ${responseCodeToString(response)}")
  }

  /**
   * Reads purchase history for in-app products, then subscriptions, into one receipt of (sku,
   * token) pairs. Both queries run regardless of the first result; if both fail, the subscription
   * message replaces the in-app one in the analytics event. The records are also kept in purchases
   * for changeSubscription.
   */
  private suspend fun queryPurchases(): Receipt {
    val allPurchases = mutableListOf<PurchaseHistoryRecord>()
    val result = withContext(Dispatchers.IO) {
      billingClient.queryPurchaseHistory(BillingClient.SkuType.INAPP)
    }
    if (result.purchaseHistoryRecordList != null) {
      allPurchases.addAll(result.purchaseHistoryRecordList!!)
    }
    val result2 = withContext(Dispatchers.IO) {
      billingClient.queryPurchaseHistory(BillingClient.SkuType.SUBS)
    }
    if (result2.purchaseHistoryRecordList != null) {
      allPurchases.addAll(result2.purchaseHistoryRecordList!!)
    }
    var error: Error? = null
    if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      error = Error(result.billingResult.debugMessage)
    }
    if (result2.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      error = Error(result2.billingResult.debugMessage)
    }
    if (error != null) {
      Analytics.logEventWithDetails(AnalyticsEvent.PurchaseReceiptError, error, null)
    }

    Timber.d("Loaded existing purchases ${allPurchases.count()}: $error")

    // Only the first sku of each record is sent, so a record holding several skus is reported
    // under one of them.
    val receiptItems = allPurchases.map { purchase -> PurchaseItem(purchase.skus.first(), purchase.purchaseToken) }
    val receipt =  Receipt(context.packageName, receiptItems)
    for (purchase in allPurchases) {
      Timber.d("Existing purchase: ${purchase.originalJson}")
    }
    purchases = allPurchases
    return receipt
  }

  /**
   * Fills placeholders in a server-supplied offer text; returns null only when text is null. With
   * a null skuDetails the unit price formats as zero and every other placeholder becomes empty. A
   * null expirationDays counts as 1 day.
   */
  fun buildOfferText(text: String?, skuDetails: SkuDetails?, expirationDays: Int?): String? {
    if (text == null) {
      return null
    }

    val days = expirationDays ?: 1
    val dateFormat = DateFormat.getDateInstance()
    val percentFormat = NumberFormat.getPercentInstance()
    val currencyFormat = NumberFormat.getCurrencyInstance()
    // The formatter starts with the device locale's currency and switches to the sku's currency
    // code when present, so a EUR price is formatted as EUR on any device.
    if (skuDetails?.priceCurrencyCode != null) {
      currencyFormat.currency = Currency.getInstance(skuDetails.priceCurrencyCode)
    }

    val priceAmount = skuDetails?.priceAmountMicros ?: 0L
    // Micros to price per day: 9,990,000 micros over 30 days gives 9.99 / 30 = 0.333.
    val unitPrice = priceAmount / days.toDouble() / 1000000
    val formattedUnitPrice = currencyFormat.format(unitPrice)

    val formattedPrice = skuDetails?.price

    val baseSkuDetails = baseSkuDetails
    var formattedDiscount: String? = null
    // Both prices are divided by the same day count, so the discount reduces to 1 − price / base
    // price: 8,000,000 micros against a base of 10,000,000 gives 0.2, shown as "20%". The base is
    // the first listed subscription without savingsPercent.
    if (skuDetails != null && baseSkuDetails != null) {
      val unitBasePrice = (baseSkuDetails.priceAmountMicros.toDouble() / days.toDouble()) / 1000000
      val perItemDiscount = 1 - (unitPrice / unitBasePrice)
      formattedDiscount = percentFormat.format(perItemDiscount)
    }

    // Without an introductory price, the intro duration placeholders describe the subscription period
    var formattedIntroDuration: String? = null
    var introDuration: String? = null
    // An empty subscriptionPeriod skips this block; otherwise an ISO-8601 period such as "P1Y"
    // gives the duration text and a count of 0 + 0 + 1 = 1.
    if (skuDetails != null && skuDetails.subscriptionPeriod != "") {
      val duration = org.threeten.bp.Period.parse(skuDetails.subscriptionPeriod)
      val formatter = PeriodFormatter(context)
      formattedIntroDuration = formatter.formatPeriod(duration)
      introDuration = (duration.days + duration.months + duration.years).toString()
    }

    var formattedIntroPrice: String? = null
    var introDiscount: String? = null
    // An introductory price overrides the values set just above. Example: intro 4,990,000 against
    // 9,990,000 micros gives 1 − 0.4995 ≈ "50%", and period "P1M" over 3 cycles gives a count of
    // 0·3 + 1·3 + 0·3 = 3.
    if (skuDetails != null && skuDetails.introductoryPrice != "") {
      introDiscount = percentFormat.format(1 - (skuDetails.introductoryPriceAmountMicros.toDouble() / skuDetails.priceAmountMicros))
      formattedIntroPrice = skuDetails.introductoryPrice
      val period = skuDetails.introductoryPriceCycles
      val duration = org.threeten.bp.Period.parse(skuDetails.introductoryPricePeriod)
      val formatter = PeriodFormatter(context)
      formattedIntroDuration = formatter.formatPeriod(duration)
      introDuration = ((duration.days * period) + (duration.months * period) + (duration.years * period)).toString()
    }

    var formattedCreationDate: String? = null
    var formattedCreationDuration: String? = null
    // With a free trial, the expiration date is today plus the trial period in the device
    // calendar, so "P7D" gives the date seven days from now, and the duration text describes the
    // trial.
    if (skuDetails != null && skuDetails.freeTrialPeriod != "") {
      val duration = org.threeten.bp.Period.parse(skuDetails.freeTrialPeriod)
      val cal = Calendar.getInstance()
      cal.add(Calendar.DATE, duration.days)
      cal.add(Calendar.MONTH, duration.months)
      cal.add(Calendar.YEAR, duration.years)
      formattedCreationDate = dateFormat.format(cal.time)

      val formatter = PeriodFormatter(context)
      formattedCreationDuration = formatter.formatPeriod(duration)
    }

    // No placeholder occurs inside another ("<price>" never matches within "<unit-price>" or
    // "<intro-price>", and "<intro-duration>" does not match "<intro-duration-count>"), so the
    // order of replacements does not change the result.
    return text
        .replace("<unit-price>", formattedUnitPrice.toString())
        .replace("<price>", formattedPrice ?: "")
        .replace("<expiration-date>", formattedCreationDate ?: "")
        .replace("<duration>", formattedCreationDuration ?: "")
        .replace("<discount>", formattedDiscount ?: "")
        .replace("<intro-price>", formattedIntroPrice ?: "")
        .replace("<intro-duration>", formattedIntroDuration ?: "")
        .replace("<intro-duration-count>", introDuration ?: "")
        .replace("<intro-discount>", introDiscount ?: "")

  }

  /**
   * Returns the setup error if the connection fails, otherwise the listing error, which is null on
   * success; SKU query failures inside the listing are only logged.
   */
  suspend fun requestProducts(): ErrorResponse? {
    Timber.d("Requesting products")
    val error = setupBillingClientIfNecessary()
    if (error != null) {
      return error
    }

    val errors = withContext(Dispatchers.IO) {
      listOf(getProductListings())
    }
    Timber.d("Finished requesting products ${errors.last()?.error}")
    return errors.last()
  }

  private var loadingBillingClient = false

  /**
   * Serialises connection attempts through loadingBillingClient: a second caller polls every 300
   * ms until the first attempt's callback clears the flag, then returns null at once if the client
   * is ready, or starts its own attempt. Returns null on success and an ErrorResponse otherwise.
   */
  private suspend fun setupBillingClientIfNecessary(): ErrorResponse? {
    while (loadingBillingClient) {
      Timber.d("Is already loading billing client")
      delay(300)
    }

    if (billingClient.isReady) {
      return null
    }

    Timber.d("setting up billing client")

    loadingBillingClient = true

    // A disconnect can follow a successful setup on the same listener; hasResumed ignores it for
    // the continuation while the loading flag is still cleared.
    return suspendCoroutine<ErrorResponse?> { cont ->
      var hasResumed = false
      billingClient.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
          loadingBillingClient = false
          // The continuation may only be resumed once
          if (hasResumed) {
            return
          }
          hasResumed = true
          if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            cont.resume(null)
          } else {
            cont.resume(ErrorResponse(billingResult.responseCode, responseCodeToString(billingResult.responseCode)))
          }
        }

        // A disconnect before setup finishes is reported as SERVICE_DISCONNECTED; a later one only
        // clears the flag, and the next call runs the setup again if the client no longer reports
        // ready.
        override fun onBillingServiceDisconnected() {
          loadingBillingClient = false
          if (hasResumed) {
            return
          }
          hasResumed = true
          val responseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
          cont.resume(ErrorResponse(responseCode, responseCodeToString(responseCode)))
        }
      })
    }
  }

  /**
   * Does nothing without an auth token; otherwise verifies the full purchase history and only logs
   * the outcome, leaving verifyPurchases to store a returned status.
   */
  suspend fun updateEliteStatus() {
    val authManager = AuthManager.requireInstance()
    if (!authManager.hasAuthToken) {
      Timber.d("update elite status error: not logged in")
      return
    }

    val result = verifyReceipt()
    Analytics.logEventWithMessage(AnalyticsEvent.PurchaseEliteStatus, result.error?.error)
    Timber.d("updated elite status: ${result.error?.error}")
  }

  /**
   * Requires a registered account before calling the server. A response with an elite status is
   * stored in eliteStatus, which also persists it; any other outcome returns the server's error.
   */
  private suspend fun verifyPurchases(receipt: Receipt): ApiResult<EliteStatus, ErrorResponse> {
    val authManager = AuthManager.requireInstance()
    val error = authManager.guardRegistered()
    if (error != null) {
      return Failure(error)
    }

    val result = FootpathApiRepository.getInstance().verifyPurchases(receipt)
    Analytics.logEventWithMessage(AnalyticsEvent.PurchaseVerify, result.error?.error)
    val verifyResponse = result.value
    if (verifyResponse != null) {
      verifyResponse.elite?.let {
        eliteStatus = it
        return Success(it)
      }
    }

    Timber.e("Receipt verification error ${result.error!!.error}")
    return Failure(result.error!!)
  }

  /**
   * Full re-verification: connect, read the whole purchase history, then send it to the server; a
   * connection failure returns before any history query.
   */
  suspend fun verifyReceipt(): ApiResult<EliteStatus, ErrorResponse> {
    val billingClientError = setupBillingClientIfNecessary()
    if (billingClientError != null) {
      Timber.d("verify receipt error: billing client error")
      return Failure(billingClientError)
    }

    val receipt = queryPurchases()
    return verifyPurchases(receipt)
  }

  /**
   * Already-owned items and an OK result without purchases trigger a full history verification; an
   * OK result with purchases verifies just those tokens; every other code becomes an ErrorResponse
   * with a localized message. Outcomes reach the listener from main-dispatcher coroutines.
   */
  override fun onPurchasesUpdated(billingResult: BillingResult, newPurchases: List<Purchase>?) {
    Timber.d("onPUrchaseUpdated ${billingResult.responseCode} purchases: ${newPurchases?.count()}")
    if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      GlobalScope.launch(Dispatchers.Main) {
        val result = verifyReceipt()
        result.value?.let { listener?.onEliteStatusUpdated(it) }
        result.error?.let { listener?.onError(it) }
      }
    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      if (newPurchases == null || newPurchases.isEmpty()) {
        GlobalScope.launch(Dispatchers.Main) {
          val result = verifyReceipt()
          result.value?.let { listener?.onEliteStatusUpdated(it) }
          result.error?.let { listener?.onError(it) }
        }
        return
      }

      for (newPurchase in newPurchases) {
        Timber.d("New purchase: ${newPurchase.originalJson}")
      }

      val purchaseItems = newPurchases.map { purchase -> PurchaseItem(purchase.skus.first(), purchase.purchaseToken) }
      val receipt = Receipt(context.packageName, purchaseItems)
      GlobalScope.launch(Dispatchers.Main) {
        val result = verifyPurchases(receipt)
        result.value?.let { listener?.onEliteStatusUpdated(it) }
        result.error?.let { listener?.onError(it) }
      }
    } else {
      val message = when (billingResult.responseCode) {
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->
          context.getString(R.string.billing_service_timeout)
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
          context.getString(R.string.billing_feature_not_supported)
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
          context.getString(R.string.billing_service_disconnected)
        BillingClient.BillingResponseCode.USER_CANCELED ->
          "cancelled"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
          context.getString(R.string.billing_service_unavailable)
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
          context.getString(R.string.billing_billing_unavailable)
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
          context.getString(R.string.billing_item_unavailable)
        BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
          context.getString(R.string.billing_unknown_error, billingResult.responseCode)
        BillingClient.BillingResponseCode.ERROR ->
          context.getString(R.string.billing_unknown_error, billingResult.responseCode)
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
          context.getString(R.string.billing_unknown_error, billingResult.responseCode)
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
          context.getString(R.string.billing_unknown_error, billingResult.responseCode)
        else ->
          context.getString(R.string.billing_unknown_error, billingResult.responseCode)
      }
      listener?.onError(ErrorResponse(billingResult.responseCode, message))
    }
  }

  /**
   * Replaces an existing subscription with skuDetails. The old token comes from the newest record
   * in purchases whose skus include oldProductId, so queryPurchases must have run first; with no
   * match no flow is launched. During a trial the change takes effect at once without proration,
   * otherwise it is deferred.
   */
  fun changeSubscription(skuDetails: SkuDetails, oldProductId: String, activity: Activity) {
    val oldPurchases = purchases.filter { purchase -> purchase.skus.contains(oldProductId) }
        .sortedByDescending { purchase -> purchase.purchaseTime }
    val oldPurchase = oldPurchases.firstOrNull()
    if (oldPurchase != null) {
      val prorationMode =
          if (eliteStatus?.inTrialPeriod == true)
            BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION
          else
            BillingFlowParams.ProrationMode.DEFERRED

      val flowParams = BillingFlowParams.newBuilder()
          .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
              .setOldSkuPurchaseToken(oldPurchase.purchaseToken)
              .setReplaceSkusProrationMode(prorationMode)
              .build())
          .setSkuDetails(skuDetails)
      val response = billingClient.launchBillingFlow(activity, flowParams.build()).responseCode
      Timber.d("Changing subscription from ${oldPurchase.skus}/${oldPurchase.purchaseToken} to ${skuDetails.sku} ${responseCodeToString(response)}")
    }
  }

  /**
   * A route listed in routeIds is Elite whatever the account tier; otherwise the account's tier
   * applies, and None when no status is known.
   */
  fun eliteTierForRoute(route: Route): EliteTier {
    return if (eliteStatus != null) {
      return if (eliteStatus!!.routeIds.contains(route.routeId)) {
        EliteTier.Elite
      } else {
        eliteStatus!!.eliteTier
      }
    } else {
      EliteTier.None
    }
  }

  /**
   * Same rule for tracks, matched by uuid against trackIds.
   */
  fun eliteTierForTrack(track: Track): EliteTier {
    return if (eliteStatus != null) {
      return if (eliteStatus!!.trackIds.contains(track.uuid)) {
        EliteTier.Elite
      } else {
        eliteStatus!!.eliteTier
      }
    } else {
      EliteTier.None
    }
  }

  val eliteTier: EliteTier
    get() = if (eliteStatus != null) {
      eliteStatus!!.eliteTier
    } else {
      EliteTier.None
    }

  /**
   * Merges in-app product details into the cache; on failure nothing is cached and the code with
   * the debug message is returned.
   */
  private suspend fun getInAppSkus(skuList: List<String>): ErrorResponse? {
    val params = SkuDetailsParams.newBuilder()
    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
    val result = withContext(Dispatchers.IO) {
      billingClient.querySkuDetails(params.build())
    }

    val billingResult = result.billingResult
    val skuDetailsList = result.skuDetailsList
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
        skuDetailsList != null) {
      for (skuDetails in skuDetailsList) {
        skuDetailsMap[skuDetails.sku] = skuDetails
      }
      Timber.d("Loaded ${skuDetailsList.count()} inapp skus")
      return null
    } else {
      Timber.e("Unable to load inapp skus: ${billingResult.debugMessage}")
      return ErrorResponse(billingResult.responseCode, billingResult.debugMessage)
    }
  }

  /**
   * The base subscription is the first listed one without savingsPercent; baseSkuDetails and
   * buildOfferText price against it.
   */
  fun findSubscriptionWithoutTrial(): ProductResponse.Subscription? {
    return productResponse?.subscriptions?.firstOrNull { it.savingsPercent == null }
  }

  val baseSkuDetails: SkuDetails?
    get() {
      return getSkuDetailsCached(findSubscriptionWithoutTrial()?.productId)
    }

  /**
   * True only when the live data value is exactly false; a null value counts as not disabled.
   */
  fun isFlagDisabled(): Boolean {
    return preferences.value == false
  }

  /**
   * Stores the listing, then requests details for every subscription id and for the single route
   * pass id if present. Those two results are not returned; the return value is the listing error,
   * null on success.
   */
  private suspend fun getProductListings(): ErrorResponse? {
    val api = FootpathApiRepository.getInstance()
    val result = api.getProducts()
    productResponse = result.value
    Analytics.logEventWithMessage(AnalyticsEvent.PurchaseProductFetch, result.error?.error)
    Timber.d("Loaded product listings ${result.error?.error}")
    if (productResponse == null) {
      return result.error
    }

    val subscriptions = productResponse!!.subscriptions.map { s -> s.productId }
    val inappPurchases = productResponse?.singleRoutePass?.productId?.let { listOf(it) } ?: listOf()

    if (subscriptions.isNotEmpty()) {
      getSubscriptionSkus(subscriptions)
    }

    if (inappPurchases.isNotEmpty()) {
      getInAppSkus(inappPurchases)
    }

    return result.error
  }

  /**
   * Cache lookup only; a null id returns null without touching the map.
   */
  fun getSkuDetailsCached(productId: String?): SkuDetails? {
    return skuDetailsMap[productId ?: return null]
  }

  /**
   * Cache first; on a miss it queries that id as a subscription and caches the first result,
   * returning null on failure or an empty answer.
   */
  suspend fun getSkuDetails(productId: String): SkuDetails? {
    if (skuDetailsMap[productId] != null) return skuDetailsMap[productId]

    val params = SkuDetailsParams.newBuilder()
    params.setSkusList(listOf(productId)).setType(BillingClient.SkuType.SUBS)
    val result = withContext(Dispatchers.IO) {
      billingClient.querySkuDetails(params.build())
    }

    val billingResult = result.billingResult
    val skuDetailsList = result.skuDetailsList
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
        skuDetailsList != null) {
      val sk = skuDetailsList.firstOrNull()
      if (sk != null) {
        skuDetailsMap[sk.sku] = sk
        return sk
      }
    }

    return null
  }

  /**
   * Like getInAppSkus but for subscriptions, and it also logs PurchaseProductRequest to analytics,
   * with the debug message on failure.
   */
  private suspend fun getSubscriptionSkus(skuList: List<String>): ErrorResponse? {
    val analyticsEvent = AnalyticsEvent.PurchaseProductRequest
    val params = SkuDetailsParams.newBuilder()
    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
    val result = withContext(Dispatchers.IO) {
      billingClient.querySkuDetails(params.build())
    }

    val billingResult = result.billingResult
    val skuDetailsList = result.skuDetailsList
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
        skuDetailsList != null) {
      for (skuDetails in skuDetailsList) {
        skuDetailsMap[skuDetails.sku] = skuDetails
      }
      Timber.d("Loaded ${skuDetailsList.count()} subscription skus")
      Analytics.logEvent(analyticsEvent, null)
      return null
    } else {
      Timber.e("Unable to load subscription skus: ${billingResult.debugMessage}")
      Analytics.logEventWithMessage(analyticsEvent, billingResult.debugMessage)
      return ErrorResponse(billingResult.responseCode, billingResult.debugMessage)
    }
  }

  /**
   * First subscription whose savingsPercent equals 12; alternateSkuDetails looks up its cached
   * details.
   */
  fun findSubscriptionWithCode12(): ProductResponse.Subscription? {
    return productResponse?.subscriptions?.firstOrNull { s -> s.savingsPercent == 12 }
  }

  val alternateSkuDetails: SkuDetails?
    get() {
      return getSkuDetailsCached(findSubscriptionWithCode12()?.productId)
    }

  fun hasProSku(): Boolean {
    val productId = eliteStatus?.productId
    return productId != null && !productId.contains(".pro")
  }

  private suspend fun requestProductsResult(scope: CoroutineScope): List<Any?> {
    // Load product listings
    val productDetailsResponse = scope.async { getProductListings() }

    val eliteStatusResponse = scope.async { updateEliteStatus() }
    eliteStatusResponse.await()

    return productDetailsResponse.await()?.let { listOf(it) } ?: emptyList()
  }

  inner class BillingStartListener(
    private val connectionAttempt: Ref.BooleanRef,
    private val continuation: Continuation<ErrorResponse?>
  ) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
      if (connectionAttempt.element) {
        // guards against double calls
        Timber.e("Billing client duplicate callback")
        return
      }
      connectionAttempt.element = true
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        Timber.d("Billing client connected")
        continuation.resume(null)
      } else {
        Timber.e(
          "unable to connect to billing client " +
            "${responseCodeToString(billingResult.responseCode)}: ${billingResult.debugMessage}"
        )
        continuation.resume(
          ErrorResponse(billingResult.responseCode, billingResult.debugMessage)
        )
      }
      loadingBillingClient = false
    }

    override fun onBillingServiceDisconnected() {
      Timber.d("Billing client disconnected")
    }
  }

  /**
   * instance must be assigned before requireInstance is used; requireInstance throws
   * IllegalStateException while it is null.
   */
  companion object {
    @SuppressLint("StaticFieldLeak") @JvmStatic
    var instance: PurchaseManager? = null

    @JvmStatic
    fun requireInstance(): PurchaseManager {
      return instance ?: throw IllegalStateException("PurchaseManager must be initialized")
    }
  }
}
