/*
 * Handles the two purchase screen buttons by an integer action code. Code 0 logs the press and
 * cancels out of the hosting activity. Code 1 logs an offer event for the preferred subscription
 * and opens the plan selection dialog in the fragment's child fragment manager.
 */
package com.pelnerix.footpath.store

import android.app.Activity
import android.view.View
import com.pelnerix.footpath.analytics.Analytics

class PurchaseClickListener(private val action: Int, private val fragment: PurchaseFragment) :
  View.OnClickListener {
  override fun onClick(view: View?) {

    // Any other action code does nothing.
    when (action) {
      0 -> {
        Analytics.logButtonPressed("purchase", "close")

        fragment.activity?.setResult(Activity.RESULT_CANCELED)
        fragment.activity?.finish()
      }
      1 -> {
        Analytics.logButtonPressed("purchase", "buy-subscription")

        // Alternate SKU details win over base ones, and subscription is null when neither exists.
        // Both lookups throw if PurchaseManager has no instance.
        val subscription = (PurchaseManager.instance
          ?: throw IllegalStateException("PurchaseManager must be initialized")).alternateSkuDetails
          ?: (PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")).baseSkuDetails

        // Micros are divided by a million, so 4_990_000 logs as 4.99. A non-null freeTrialPeriod,
        // even an empty one, logs free_trial as true.
        Analytics.logEvent(
          Analytics.AnalyticsEvent.PurchasePresentOffer,
          mapOf(
            "item_id" to subscription?.sku,
            "product_id" to subscription?.sku,
            "value" to subscription?.let { (it.priceAmountMicros / 1_000_000.toDouble()) },
            "price" to subscription?.let { (it.priceAmountMicros / 1_000_000.toDouble()) },
            "currency" to subscription?.priceCurrencyCode,
            "free_trial" to (subscription?.freeTrialPeriod != null)
          )
        )

        // Launch the purchase dialog to pick between different subscriptions
        PurchasePlanSelectionFragment().show(fragment.childFragmentManager, "purchase_plan_selection")
      }
    }
  }
}
