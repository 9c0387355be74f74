/*
 * Shows a bottom sheet that offers two subscription plans, the first and last entries of
 * PurchaseManager's productResponse, and starts a billing purchase when a plan card is tapped.
 * onViewCreated fills the cards and the header, whose title and subtitle come from the
 * subscription with the highest savingsPercent, then registers this fragment as PurchaseManager's
 * listener; onDestroy clears it again. startPurchase stores the chosen SkuDetails in
 * selectedProduct, and the later onError and onEliteStatusUpdated callbacks read it for analytics.
 * A status update or error code 7 leads to the purchase success screen and dismisses the sheet.
 */
package com.pelnerix.footpath.store

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.NavHostFragment
import com.android.billingclient.api.SkuDetails
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.ProductResponse
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.ui.ErrorDialogFragment
import timber.log.Timber

class PurchasePlanSelectionFragment : BottomSheetDialogFragment(), PurchaseManager.PurchaseListener {

    /**
     * Stays null until startPurchase stores the tapped plan; the result callbacks read it for
     * their analytics payloads, so an error that arrives before any tap logs null product fields.
     */
    private var selectedProduct: SkuDetails? = null

    /**
     * Maps a fixed index to an action: 0 buys the first subscription, 1 buys the last, 2 opens the
     * terms page and 3 opens the privacy page; onViewCreated gives each view its index.
     */
    class PlanSelectionClickListener(private val index: Int, private val fragment: PurchasePlanSelectionFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            when (index) {
                0 -> {
                    Analytics.logButtonPressed("plan-selection", "option-1")
                    val subscription = PurchaseManager.requireInstance().productResponse?.subscriptions?.first()
                    // A purchase starts only when a cached SkuDetails exists for that product;
                    // otherwise the tap only logs the button press.
                    PurchaseManager.requireInstance().getSkuDetailsCached(subscription?.productId)?.let {
                        startPurchase(fragment, it)
                    }
                }
                1 -> {
                    Analytics.logButtonPressed("plan-selection", "option-2")
                    // When the response holds a single subscription, last() is the same entry as
                    // first(), so both cards buy the same product.
                    val subscription = PurchaseManager.requireInstance().productResponse?.subscriptions?.last()
                    PurchaseManager.requireInstance().getSkuDetailsCached(subscription?.productId)?.let {
                        startPurchase(fragment, it)
                    }
                }
                2 -> {
                    Analytics.logButtonPressed("plan-selection", "terms")
                    // Hands the terms URI to whichever app handles ACTION_VIEW.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://app.example/terms")
                    fragment.startActivity(intent)
                }
                3 -> {
                    Analytics.logButtonPressed("plan-selection", "privacy")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://app.example/privacy")
                    fragment.startActivity(intent)
                }
            }
        }
    }

    /**
     * Find the subscription product that should be initially selected.
     * This is done by picking the subscription product with the highest savings.
     */
    private fun findHighestPrioritySubscription(): ProductResponse.Subscription? {
        // Folds over the list starting from the first entry and replaces the leader only when the
        // current savings are strictly higher, so ties keep the earlier plan; savings [10, 25, 25]
        // select the second entry.
        return PurchaseManager.requireInstance().productResponse?.let { productResponse ->
            when (productResponse.subscriptions.firstOrNull()) {
                // A missing productResponse or an empty subscriptions list both yield null, which
                // keeps the fold's first() call from running on an empty list.
                null -> null
                else -> productResponse.subscriptions.fold(productResponse.subscriptions.first()) { highestPriority, current ->
                    val highestSavingPercent = highestPriority.savingsPercent ?: 1
                    val currentSavingPercent = current.savingsPercent ?: 1

                    when (highestSavingPercent < currentSavingPercent) {
                        true -> current
                        false -> highestPriority
                    }
                }
            }
        }
    }

    /**
     * Recomputes the highest-savings subscription on every call and returns its cached SkuDetails,
     * or null when there is no such subscription or nothing is cached for its productId.
     */
    private fun getSelectedSubscriptionProduct(): SkuDetails? {
        return findHighestPrioritySubscription()?.let {
            PurchaseManager.requireInstance().getSkuDetailsCached(it.productId)
        }
    }

    /**
     * Goes to the next screen in the purchase flow.
     */
    private fun navigateToPurchaseSuccess() {
        // Moves to the success destination through the nav controller found from this sheet, then
        // closes the sheet; both result callbacks end here.
        val purchaseSuccessAction = ActionOnlyNavDirections(R.id.action_purchaseFragment_to_purchaseSuccess)
        NavHostFragment.findNavController(this).navigate(purchaseSuccessAction)
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_purchase_plan_selection, container, false)
    }

    // Let the parent fragment refresh once this sheet is dismissed.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        parentFragment?.onResume()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made at the end of onViewCreated, so PurchaseManager stops
        // calling into this fragment once it is destroyed.
        PurchaseManager.requireInstance().listener = null
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, including when the sheet returns to the foreground after the
        // billing flow.
        Analytics.logScreenView("purchase-plan-selection", "PurchasePlanSelectionFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The index order here must match the branches of PlanSelectionClickListener: left card 0,
        // right card 1, terms 2, privacy 3.
        requireView().findViewById<MaterialCardView>(R.id.plan_selection_left_plan).setOnClickListener(PlanSelectionClickListener(0, this))
        requireView().findViewById<MaterialCardView>(R.id.plan_selection_right_plan).setOnClickListener(PlanSelectionClickListener(1, this))
        requireView().findViewById<TextView>(R.id.plan_selection_terms_button).setOnClickListener(PlanSelectionClickListener(2, this))
        requireView().findViewById<TextView>(R.id.plan_selection_privacy_button).setOnClickListener(PlanSelectionClickListener(3, this))

        // When productResponse is null, none of the texts below are set and the views keep their
        // layout defaults, but the listener is still registered.
        val productResponse = PurchaseManager.requireInstance().productResponse

        if (productResponse != null) {
            val subscriptions = productResponse.subscriptions

            // Figure out the subscription product to show initially.
            // This is done by picking the subscription product with
            // the highest savings.
            val highestPrioritySubscription = findHighestPrioritySubscription()
            // Both values come from the same fold, so the header texts describe one plan; with
            // three or more subscriptions that plan may be neither card, e.g. savings [5, 30, 10]
            // put the middle plan in the header.
            val highestPrioritySkuDetails = getSelectedSubscriptionProduct()

            var terms = productResponse.details.terms
            var subtitle = productResponse.details.planSelection?.subtitle

            // A missing eliteStatus counts as eligible for a trial.
            val isEligibleForFreeTrial = PurchaseManager.requireInstance().eliteStatus?.let {
                it.eligibleForTrial
            } ?: true

            // The trial offer applies only when the user is eligible and the highest-savings
            // plan's SkuDetails has a non-empty freeTrialPeriod; a missing SkuDetails makes the
            // check false.
            val shouldShowEligibleOffer = isEligibleForFreeTrial && !getSelectedSubscriptionProduct()?.freeTrialPeriod.isNullOrEmpty()

            // Use the trial texts where the backend provides them.
            if (shouldShowEligibleOffer) {
                // Falls back to the regular terms when termsTrial is absent.
                terms = productResponse.details.termsTrial ?: terms
            }

            // Hide the single route pass UI.
            requireView().findViewById<LinearLayout>(R.id.plan_selection_single_route_pass).visibility = View.GONE

            // Set the left subscription product.
            when (val product = PurchaseManager.requireInstance().getSkuDetailsCached(
                    subscriptions.first()?.productId
            )) {
                // With no cached SkuDetails the left card keeps its layout defaults, though it
                // still has its click listener.
                null -> {}
                else -> {
                    // The sticker shows only when the backend gave this plan a note; the right
                    // card follows the same rule.
                    requireView().findViewById<MaterialCardView>(R.id.plan_selection_left_plan_sticker).visibility = if (subscriptions.first()?.note != null) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    requireView().findViewById<TextView>(R.id.plan_selection_left_plan_sticker_title).text = subscriptions.first()?.note
                    requireView().findViewById<TextView>(R.id.plan_selection_left_plan_title).text = subscriptions.first()?.title
                    // buildOfferText receives the backend's priceFormat string together with the
                    // SkuDetails and savingsPercent of this same plan.
                    requireView().findViewById<TextView>(R.id.plan_selection_left_plan_price).text = PurchaseManager.requireInstance().buildOfferText(
                            subscriptions.first()?.priceFormat,
                            product,
                            subscriptions.first()?.savingsPercent)
                    // The price breakdown line appears only when the plan has a badge, and its
                    // text is that badge passed through buildOfferText.
                    requireView().findViewById<TextView>(R.id.plan_selection_left_plan_price_breakdown).visibility = if (subscriptions.first()?.badge != null) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    requireView().findViewById<TextView>(R.id.plan_selection_left_plan_price_breakdown).text = PurchaseManager.requireInstance().buildOfferText(
                            subscriptions.first()?.badge,
                            product,
                            subscriptions.first()?.savingsPercent)
                }
            }

            // Set the right subscription product.
            when (val product = PurchaseManager.requireInstance().getSkuDetailsCached(
                    subscriptions.last()?.productId
            )) {
                null -> {}
                else -> {
                    requireView().findViewById<MaterialCardView>(R.id.plan_selection_right_plan_sticker).visibility = if (subscriptions.last()?.note != null) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    requireView().findViewById<TextView>(R.id.plan_selection_right_plan_sticker_title).text = subscriptions.last()?.note
                    requireView().findViewById<TextView>(R.id.plan_selection_right_plan_title).text = subscriptions.last()?.title
                    requireView().findViewById<TextView>(R.id.plan_selection_right_plan_price).text = PurchaseManager.requireInstance().buildOfferText(
                            subscriptions.last()?.priceFormat,
                            product,
                            subscriptions.last()?.savingsPercent)
                    // Same rule as on the left card with the branches swapped: hidden when badge
                    // is null.
                    requireView().findViewById<TextView>(R.id.plan_selection_right_plan_price_breakdown).visibility = if (subscriptions.last()?.badge == null) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    requireView().findViewById<TextView>(R.id.plan_selection_right_plan_price_breakdown).text = PurchaseManager.requireInstance().buildOfferText(
                            subscriptions.last()?.badge,
                            product,
                            subscriptions.last()?.savingsPercent)
                }
            }

            // Title and subtitle get the highest-savings plan's SkuDetails, which is null when
            // that product is not cached.
            requireView().findViewById<TextView>(R.id.plan_selection_title).text = PurchaseManager.requireInstance().buildOfferText(
                    productResponse.details.planSelection?.title,
                    highestPrioritySkuDetails,
                    highestPrioritySubscription?.savingsPercent)
            requireView().findViewById<TextView>(R.id.plan_selection_subtitle).text = PurchaseManager.requireInstance().buildOfferText(
                    subtitle,
                    highestPrioritySkuDetails,
                    highestPrioritySubscription?.savingsPercent)
            // Holds termsTrial when the trial offer applies and the regular terms otherwise.
            requireView().findViewById<TextView>(R.id.plan_selection_terms_text).text = terms
            requireView().findViewById<TextView>(R.id.plan_selection_terms_text).visibility = View.GONE
        }

        // Set even when productResponse was null, so purchase results still reach this fragment.
        PurchaseManager.requireInstance().listener = this
    }


    companion object {
        /**
         * Shows the progress bar and hides the plan list with INVISIBLE, which keeps its layout
         * space, before it launches the billing flow; onError reverses both, and selectedProduct
         * is recorded for the callbacks.
         */
        fun startPurchase(purchasePlanSelectionFragment: PurchasePlanSelectionFragment, skuDetails: SkuDetails) {
            purchasePlanSelectionFragment.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            purchasePlanSelectionFragment.requireView().findViewById<ScrollView>(R.id.plan_selection_scroll_view).visibility = View.INVISIBLE

            PurchaseManager.requireInstance().launchPurchaseFlow(skuDetails, purchasePlanSelectionFragment.requireActivity())
            // Prices are converted from micros, e.g. priceAmountMicros 4990000 becomes 4.99; value
            // and price carry the same number.
            Analytics.logEvent(Analytics.AnalyticsEvent.PurchaseBuyPressed, mapOf(
                    "item_id" to skuDetails.sku,
                    "product_id" to skuDetails.sku,
                    "value" to skuDetails.priceAmountMicros.toDouble() / 1_000_000,
                    "price" to skuDetails.priceAmountMicros.toDouble() / 1_000_000,
                    "currency" to skuDetails.priceCurrencyCode,
                    "free_trial" to (skuDetails.freeTrialPeriod != null)
            ))
            purchasePlanSelectionFragment.selectedProduct = skuDetails
        }
    }

    override fun onError(error: ErrorResponse) {
        // When the fragment is no longer added the callback is dropped, since requireView below
        // needs a live view.
        if (!isAdded) {
          return
        }

        // Restores the plan list that startPurchase hid behind the progress bar.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<ScrollView>(R.id.plan_selection_scroll_view).visibility = View.VISIBLE
        Timber.e("Purchase error " + error.code + ": " + error.error)

        // Code 1 is handled as a user cancellation: it logs PurchaseCancelled for the selected
        // product and returns without an error dialog.
        if (error.code == 1) {
            Timber.e("User cancelled purchase")
            selectedProduct?.let {
                Analytics.logEvent(Analytics.AnalyticsEvent.PurchaseCancelled, mapOf(
                        "item_id" to it.sku,
                        "product_id" to it.sku,
                        "value" to it.priceAmountMicros.toDouble() / 1_000_000,
                        "price" to it.priceAmountMicros.toDouble() / 1_000_000,
                        "currency" to it.priceCurrencyCode,
                        "free_trial" to (it.freeTrialPeriod != null)
                ))
            }
            return
        }

        // Code 7 is handled as a duplicate purchase and still leads to the success screen;
        // selectedProduct stays readable after navigation, so the PurchaseDuplicate event is
        // logged afterwards.
        if (error.code == 7) {
            navigateToPurchaseSuccess()
            selectedProduct?.let {
                Analytics.logEvent(Analytics.AnalyticsEvent.PurchaseDuplicate, mapOf(
                        "item_id" to it.sku,
                        "product_id" to it.sku,
                        "value" to it.priceAmountMicros.toDouble() / 1_000_000,
                        "price" to it.priceAmountMicros.toDouble() / 1_000_000,
                        "currency" to it.priceCurrencyCode,
                        "free_trial" to (it.freeTrialPeriod != null)
                ))
            }
            return
        }

        // Any other code shows ErrorDialogFragment with the raw error text under the "message"
        // argument, through the parent fragment manager.
        val errorDialog = ErrorDialogFragment()

        // Construct bundle
        val bundle = Bundle()
        bundle.putString("message", error.error)

        errorDialog.arguments = bundle
        errorDialog.show(parentFragmentManager, "error_dialog")

        // The tag carries the code, e.g. code 6 gives "purchase-error-6"; with no selected product
        // the fields are null and free_trial is false.
        Analytics.logEventWithMessage(
                Analytics.AnalyticsEvent.PurchaseError,
                "purchase-error-" + error.code,
                mapOf(
                        "item_id" to selectedProduct?.sku,
                        "product_id" to selectedProduct?.sku,
                        "value" to selectedProduct?.priceAmountMicros?.toDouble()?.div(1_000_000),
                        "price" to selectedProduct?.priceAmountMicros?.toDouble()?.div(1_000_000),
                        "currency" to selectedProduct?.priceCurrencyCode,
                        "free_trial" to (selectedProduct?.freeTrialPeriod != null)
                )
        )
    }

    /**
     * Any status update is treated as a completed purchase: PurchaseSuccess is logged only when a
     * plan was selected, but navigation to the success screen happens either way.
     */
    override fun onEliteStatusUpdated(status: EliteStatus) {
        selectedProduct?.let {
            Analytics.logEvent(Analytics.AnalyticsEvent.PurchaseSuccess, mapOf(
                    "item_id" to it.sku,
                    "product_id" to it.sku,
                    "value" to it.priceAmountMicros.toDouble() / 1_000_000,
                    "price" to it.priceAmountMicros.toDouble() / 1_000_000,
                    "currency" to it.priceCurrencyCode,
                    "free_trial" to (it.freeTrialPeriod != null)
            ))
        }

        navigateToPurchaseSuccess()
    }
}
