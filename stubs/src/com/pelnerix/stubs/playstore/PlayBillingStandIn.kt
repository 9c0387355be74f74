// Stand-in for the Play Store's billing service (the device app that the served Play billing client
// binds to), which a Robolectric host lacks. It answers the billing client's calls over the service's
// binder: billing is supported, its catalogue's products have details, the purchase history is empty,
// and buying is refused, so every account stays unpaid. The host installs it (see the tests' TestStart).
package com.pelnerix.stubs.playstore

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import java.util.Locale
import org.json.JSONObject

class PlayBillingStandIn : Binder() {
  /** The store's listing: product id to price in micros, currency and subscription period. */
  private val catalogue = mapOf(
      "footpath.elite.monthly" to Triple(4_990_000L, "USD", "P1M"),
      "footpath.elite.yearly" to Triple(39_990_000L, "USD", "P1Y"))

  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
    data.enforceInterface(DESCRIPTOR)
    val apiVersion = data.readInt()
    data.readString() // the caller's package
    val type = data.readString()
    val result = when (code) {
      IS_BILLING_SUPPORTED, IS_BILLING_SUPPORTED_EXTRA -> {
        reply?.writeNoException()
        reply?.writeInt(if (apiVersion >= 3) OK else BILLING_UNAVAILABLE)
        return true
      }
      GET_SKU_DETAILS, GET_SKU_DETAILS_EXTRA -> skuDetails(type, readBundle(data))
      GET_PURCHASE_HISTORY -> response(OK).apply {
        for (key in listOf("INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"))
          putStringArrayList(key, arrayListOf())
      }
      GET_BUY_INTENT, GET_BUY_INTENT_EXTRA ->
        response(BILLING_UNAVAILABLE).apply { putString("DEBUG_MESSAGE", "This store takes no payments.") }
      else -> return super.onTransact(code, data, reply, flags)
    }
    reply?.writeNoException()
    reply?.writeInt(1)
    result.writeToParcel(reply!!, 0)
    return true
  }

  private fun readBundle(data: Parcel): Bundle? =
      if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null

  private fun skuDetails(type: String?, request: Bundle?): Bundle {
    val details = ArrayList<String>()
    for (sku in request?.getStringArrayList("ITEM_ID_LIST").orEmpty()) {
      val (micros, currency, period) = catalogue[sku] ?: continue
      if (type != "subs") continue
      details.add(JSONObject()
          .put("productId", sku).put("type", type).put("title", sku).put("description", sku)
          .put("price", "$" + String.format(Locale.US, "%.2f", micros / 1e6))
          .put("price_amount_micros", micros).put("price_currency_code", currency)
          .put("subscriptionPeriod", period).put("skuDetailsToken", sku)
          .toString())
    }
    return response(OK).apply { putStringArrayList("DETAILS_LIST", details) }
  }

  private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

  companion object {
    const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
    const val BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND"
    const val PACKAGE = "com.android.vending"
    private const val OK = 0
    private const val BILLING_UNAVAILABLE = 3
    // The service's transaction codes.
    private const val IS_BILLING_SUPPORTED = 1
    private const val GET_SKU_DETAILS = 2
    private const val GET_BUY_INTENT = 3
    private const val GET_BUY_INTENT_EXTRA = 8
    private const val GET_PURCHASE_HISTORY = 9
    private const val IS_BILLING_SUPPORTED_EXTRA = 10
    private const val GET_SKU_DETAILS_EXTRA = 901
  }
}
