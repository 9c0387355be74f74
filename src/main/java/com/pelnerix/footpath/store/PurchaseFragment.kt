/*
 * Shows the subscription offer screen using product data and SKU details read from the
 * PurchaseManager singleton. It picks the subscription with the highest savings, fills the
 * purchase button with its offer text, and pages through product features in a ViewPager2.
 * onViewCreated wires both buttons to PurchaseClickListener. It then either fills the UI at once
 * or shows a spinner and loads products while the view is started. Each run of updatePurchaseUi
 * re-reads PurchaseManager and rebuilds the pager adapter.
 */
package com.pelnerix.footpath.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.SkuDetails
import com.google.android.material.card.MaterialCardView
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.responses.ProductResponse
import timber.log.Timber

class PurchaseFragment : Fragment() {

  /**
   * Gives code that holds only the view holder access to the enclosing fragment.
   */
  inner class FeatureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val fragment: PurchaseFragment
      get() = this@PurchaseFragment
  }

  companion object {
    const val initialPage = 0
  }

  /**
   * Read from arguments in onCreate; its trackingKey decides which feature is paged first.
   */
  private var eliteFeature: PremiumFeature? = null
  private var features = listOf<ProductResponse.Feature>()

  /**
   * A null savingsPercent counts as 1, and maxByOrNull keeps the first of equal maxima. For
   * savings 20, null, 35 it picks the 35 one; for null, 1 it picks the first. It returns null when
   * there is no product response or no subscriptions.
   */
  private fun findBestSubscription(): ProductResponse.Subscription? {
    val productResponse =
      (PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .productResponse ?: return null
    return productResponse.subscriptions.maxByOrNull { (it.savingsPercent ?: 1) }
  }

  /**
   * Null when no best subscription exists or the cache has no details for its productId.
   */
  private fun getSubscriptionDetails(): SkuDetails? {
    val subscription = findBestSubscription()

    if (subscription != null) {
      return (PurchaseManager.instance
        ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .getSkuDetailsCached(subscription.productId)
    }

    return null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The safe cast leaves eliteFeature null when the argument is missing or of another type.
    eliteFeature = arguments?.get("elite_feature") as? PremiumFeature
    arguments?.getString("elite_source")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_purchase, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onResume() {
    super.onResume()

    // Only log the screen view when the plan selection dialog isn't showing
    if (childFragmentManager.findFragmentByTag("purchase_plan_selection")?.isAdded != true) {
      Analytics.logScreenView("purchase", "PurchaseFragment")
    }
  }

  private inner class FeatureAdapter(
    private val items: List<ProductResponse.Feature>
  ) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
      return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val feature = items[position]
      // Holders of any other type are skipped by the early return inside with.
      with(holder as? FeatureViewHolder) {
        this ?: return@with

        itemView.findViewById<TextView>(R.id.pager_product_title).text = feature.title
        itemView.findViewById<TextView>(R.id.pager_product_description).text = feature.subtitle

        val pickerImage = itemView.findViewById<ImageView>(R.id.pager_product_image)

        // Both runnables are posted to the image view, so they run on the UI thread, in order,
        // after the current binding.
        pickerImage.post {
          pickerImage.contentDescription = feature.title
        }
        pickerImage.post(FeatureImageRunnable(this, feature, pickerImage))
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val inflater = layoutInflater

      val layout = inflater.inflate(R.layout.pager_item_product_feature, parent, false)

      return FeatureViewHolder(layout)
    }
  }

  /**
   * Hides the purchase button container and stops when product data or SKU details are missing.
   * Otherwise it shows the container, picks the CTA, fills the button texts and resets the feature
   * pager.
   */
  internal fun updatePurchaseUi() {
    val productResponse =
      (PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .productResponse

    if (productResponse == null) {
      requireView().findViewById<MaterialCardView>(R.id.purchase_button_container).visibility =
        View.GONE
      return
    }

    // Use the default CTA, but switch to the fallback one when a free trial applies
    var cta = productResponse.details.cta

    val subscription = findBestSubscription()
    val skuDetails = getSubscriptionDetails()

    if (skuDetails == null) {
      requireView().findViewById<MaterialCardView>(R.id.purchase_button_container).visibility =
        View.GONE
      return
    }

    requireView().findViewById<MaterialCardView>(R.id.purchase_button_container).visibility =
      View.VISIBLE

    // With no elite status, the user is treated as trial eligible.
    val isTrialEligible =
      (PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .eliteStatus?.eligibleForTrial ?: true
    // A null or empty freeTrialPeriod means no trial.
    val hasFreeTrial = !getSubscriptionDetails()?.freeTrialPeriod.isNullOrEmpty()

    if (isTrialEligible && hasFreeTrial) {
      cta = productResponse.details.ctaTrial ?: cta
    }

    // A null title or subtitle is passed through to buildOfferText, together with the SKU details
    // and the savings percent.
    subscription?.let {
      requireView().findViewById<TextView>(R.id.purchase_button_title).text =
        (PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
          .buildOfferText(
            cta?.title,
            skuDetails,
            subscription.savingsPercent
          )

      requireView().findViewById<TextView>(R.id.purchase_button_subtitle).text =
        (PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
          .buildOfferText(
            cta?.subtitle,
            skuDetails,
            subscription.savingsPercent
          )
    }

    val productFeatures =
      (PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .productResponse?.features ?: listOf()

    // The feature the user came from is shown first
    val sortedFeatures = productFeatures.filter { it.id == eliteFeature?.trackingKey } +
        productFeatures.filter { it.id != eliteFeature?.trackingKey }

    features = sortedFeatures

    val productPager = requireView().findViewById<ViewPager2>(R.id.purchase_product_pager)

    productPager.adapter = FeatureAdapter(features)

    // Keeps up to three pages on each side of the current one laid out.
    productPager.offscreenPageLimit = 3
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val closeButton = requireView().findViewById<ImageView>(R.id.purchase_close_button)

    // Action codes match PurchaseClickListener: 0 closes and 1 buys.
    closeButton.setOnClickListener(PurchaseClickListener(0, this))

    val purchaseButton =
      requireView().findViewById<MaterialCardView>(R.id.purchase_button_container)

    purchaseButton.setOnClickListener(PurchaseClickListener(1, this))

    // These three logs are debug output only and change no state, but each still throws if
    // PurchaseManager has no instance.
    Timber.d(
      "Checking monthly subscription ${(PurchaseManager.instance
        ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .findSubscriptionWithoutTrial()?.productId}: ${(PurchaseManager.instance
        ?: throw IllegalStateException("PurchaseManager must be initialized")).baseSkuDetails?.sku}"
    )

    Timber.d(
      "Checking annual subscription ${(PurchaseManager.instance
        ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .findSubscriptionWithCode12()?.productId}: ${(PurchaseManager.instance
        ?: throw IllegalStateException("PurchaseManager must be initialized")).alternateSkuDetails?.sku}"
    )

    Timber.d(
      "Checking cta subscription ${findBestSubscription()?.productId}: ${getSubscriptionDetails()?.sku}"
    )

    val skuDetails = getSubscriptionDetails()

    // When data is missing, the spinner shows and loading is launched in the view's lifecycle
    // scope. That scope runs only while the view is at least started and is cancelled when the
    // view is destroyed.
    if ((PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .productResponse == null || skuDetails == null
    ) {
      requireView().findViewById<ProgressBar>(R.id.purchase_loading_indicator).visibility =
        View.VISIBLE

      viewLifecycleOwner.lifecycleScope.launchWhenStarted {
        loadProductsCoroutine()
      }
    } else {
      updatePurchaseUi()
    }

    // On the loading path, this call hides the purchase button container until data arrives.
    updatePurchaseUi()
  }
}
