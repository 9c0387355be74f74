/*
 * Shows the user's Elite membership read from PurchaseManager, with buttons to purchase, manage
 * the subscription, change the billing cycle or email support. updateUi reads the current
 * eliteStatus and sets the visibility and text of every view. It runs in onViewCreated, on every
 * onResume, and again from the PurchaseListener callbacks when a status update or some error codes
 * arrive. onResume also starts updateEliteStatusCoroutine on the view's lifecycle scope. Each
 * button gets a ButtonClickListener whose index, 0 to 3, picks its action. Both listener callbacks
 * set PurchaseManager's listener to null, so each registration serves a single result.
 */
package com.pelnerix.footpath.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.isExpired
import com.pelnerix.footpath.api.isSubscription
import com.pelnerix.footpath.api.passCount
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.ui.ErrorDialogFragment
import com.pelnerix.footpath.utils.supportEmailIntent
import java.text.DateFormat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class ManageEliteFragment : Fragment(), PurchaseManager.PurchaseListener {

    companion object {
        const val DEFAULT_REQUEST_CODE = 0
    }

    /**
     * Update the UI for the current Elite status.
     */
    internal fun updateUi() {
        // requireView throws unless the view exists, so updateUi may only run between onCreateView
        // and onDestroyView; onResume and onViewCreated meet that.
        val eliteStatus = PurchaseManager.requireInstance().eliteStatus

        val title = requireView().findViewById<TextView>(R.id.manage_elite_product_title)
        title.text = eliteStatus?.productTitle

        // A user counts as a member only if the purchase manager has a pro SKU and the status has
        // a joinedAt date; a null status also falls into this branch.
        if (!PurchaseManager.requireInstance().hasProSku() || eliteStatus?.joinedAt == null) {
            // Not a current Elite member
            requireView().findViewById<LinearLayout>(R.id.manage_elite_current_plan_section)
                .visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.manage_elite_manage_button).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.manage_elite_billing_cycle_button).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.manage_elite_subtitle).text = getString(R.string.manage_elite_subtitle_upsell)
            requireView().findViewById<Button>(R.id.manage_elite_purchase_button).text = getString(R.string.manage_elite_purchase_button_title_upsell)
            // A missing status or passCount counts as 0. For example, passCount 2 selects the
            // trial text, while 0 or null selects the upsell text.
            if ((PurchaseManager.requireInstance().eliteStatus?.passCount ?: 0) > 0) {
                requireView().findViewById<TextView>(R.id.manage_elite_text_view).text = getString(R.string.manage_elite_text_trial)
            } else {
                requireView().findViewById<TextView>(R.id.manage_elite_text_view).text = getString(R.string.manage_elite_text_upsell)
            }
        } else {
            // Current Elite member
            val status = PurchaseManager.requireInstance().eliteStatus
            // The status is read again and both values are null-checked into local vals so that
            // Kotlin can smart-cast them below.
            val joinedAt = status?.joinedAt
            if (status != null && joinedAt != null) {
                val expiryDate = status.expiresAt
                val fmt = DateFormat.getDateInstance(DateFormat.MEDIUM)
                val fmtSubscription = DateFormat.getDateInstance(DateFormat.MEDIUM)
                val fmtTrial = DateFormat.getDateInstance(DateFormat.MEDIUM)

                // The manage and billing-cycle buttons are hidden first and shown again only for
                // an active subscription. Because updateUi redraws the same views many times, this
                // reset keeps a button from staying visible after the status changes.
                requireView().findViewById<MaterialButton>(R.id.manage_elite_manage_button).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.manage_elite_current_plan_section)
                    .visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.manage_elite_billing_cycle_button).visibility = View.GONE
                val subtitle = requireView().findViewById<TextView>(R.id.manage_elite_subtitle)
                subtitle.text = getString(R.string.manage_elite_subtitle, fmt.format(joinedAt))
                requireView().findViewById<TextView>(R.id.manage_elite_text_view).text = getString(R.string.manage_elite_text)
                requireView().findViewById<TextView>(R.id.manage_elite_current_plan_label).text = getString(R.string.manage_elite_current_plan)
                // isSubscription and isExpired are extension properties on the status. Only a
                // subscription that has not expired gets the manage and billing-cycle buttons.
                if (status.isSubscription && !status.isExpired) {
                    // Active subscriptions can be managed and change their billing cycle
                    val manageButton = requireView().findViewById<MaterialButton>(R.id.manage_elite_manage_button)
                    manageButton.visibility = View.VISIBLE
                    manageButton.text = getString(R.string.manage_elite_manage_subcription_button_title)
                    val billingCycleButton = requireView().findViewById<MaterialButton>(R.id.manage_elite_billing_cycle_button)
                    billingCycleButton.visibility = View.VISIBLE
                    billingCycleButton.text = getString(R.string.manage_elite_billing_cycle_button_title)
                }
                // Order matters here. The two trial branches must come before the general ones,
                // because an unexpired trial status also meets the later conditions. For example,
                // inTrialPeriod true, not expired and autoRenews false takes the second branch and
                // shows the trial-expires subtitle, not the plain expires one.
                if (expiryDate != null && (status.inTrialPeriod) && !(status.isExpired) && (status.autoRenews)) {
                    // Trial auto-renews and should display as such
                    requireView().findViewById<MaterialButton>(R.id.manage_elite_purchase_button).visibility = View.GONE
                    val eliteText =
                        requireView().findViewById<TextView>(R.id.manage_elite_text_view)
                    eliteText.text = getString(R.string.manage_elite_text_trial)
                    requireView().findViewById<TextView>(R.id.manage_elite_product_subtitle).text = getString(R.string.manage_elite_product_subtitle_trial, fmtTrial.format(expiryDate))
                } else if (expiryDate != null && (status.inTrialPeriod) && !(status.isExpired) && !(status.autoRenews)) {
                    // Trial will expire and can be renewed. Display purchase call to action.
                    val purchaseButton = requireView().findViewById<Button>(
                        R.id.manage_elite_purchase_button)
                    purchaseButton.visibility = View.VISIBLE
                    purchaseButton.text = getString(R.string.manage_elite_purchase_button_title_renew)
                    requireView().findViewById<TextView>(R.id.manage_elite_text_view).text = getString(R.string.manage_elite_text_trial)
                    requireView().findViewById<TextView>(R.id.manage_elite_product_subtitle).text = getString(R.string.manage_elite_product_subtitle_trial_expires, fmtTrial.format(expiryDate))
                } else if (expiryDate != null && !(status.isExpired) && !(status.autoRenews)) {
                    // Will expire and can be renewed. Display purchase call to action.
                    val purchaseButton = requireView().findViewById<Button>(
                        R.id.manage_elite_purchase_button)
                    purchaseButton.visibility = View.VISIBLE
                    purchaseButton.text = getString(R.string.manage_elite_purchase_button_title_renew)
                    requireView().findViewById<TextView>(R.id.manage_elite_product_subtitle).text = getString(R.string.manage_elite_product_subtitle_expires, fmtSubscription.format(expiryDate))
                } else if (expiryDate != null && !(status.isExpired) && (status.autoRenews)) {
                    // Subscription auto-renews and should display as such
                    requireView().findViewById<MaterialButton>(R.id.manage_elite_purchase_button).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.manage_elite_product_subtitle).text = getString(R.string.manage_elite_product_subtitle_renews, fmtSubscription.format(expiryDate))
                } else if (expiryDate != null && (status.isExpired)) {
                    // Subscription has expired
                    requireView().findViewById<MaterialButton>(R.id.manage_elite_purchase_button).visibility = View.VISIBLE
                    requireView().findViewById<MaterialButton>(R.id.manage_elite_manage_button).visibility = View.GONE
                    requireView().findViewById<MaterialButton>(R.id.manage_elite_billing_cycle_button).visibility = View.GONE
                    subtitle.text = getString(R.string.manage_elite_subtitle_range, fmt.format(joinedAt), fmt.format(expiryDate))
                    requireView().findViewById<TextView>(R.id.manage_elite_text_view).text = getString(R.string.manage_elite_text_expired)
                    requireView().findViewById<TextView>(R.id.manage_elite_current_plan_label).text = getString(R.string.manage_elite_previous_plan)
                    requireView().findViewById<TextView>(R.id.manage_elite_product_subtitle).text = getString(R.string.manage_elite_product_subtitle_expired, fmtSubscription.format(expiryDate))
                    requireView().findViewById<Button>(R.id.manage_elite_purchase_button).text = getString(R.string.manage_elite_purchase_button_title_reactivate)
                }
            }
        }

        // The passes section is hidden in every state, for members and non-members alike.
        requireView()
            .findViewById<LinearLayout>(R.id.manage_elite_passes_section)
            .visibility =
            View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_manage_elite, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the screen, for example after Google Play or
        // PurchaseActivity. The view is first drawn from the cached status, and then the coroutine
        // refreshes it.
        Analytics.logScreenView("manage-elite", "ManageEliteFragment")
        updateUi()
        // viewLifecycleOwner's scope is cancelled when the view is destroyed, so this coroutine
        // does not outlive the views that updateUi reads.
        viewLifecycleOwner.lifecycleScope.launch {
            updateEliteStatusCoroutine(this@ManageEliteFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The indices 0 to 3 given here must match the branches in ButtonClickListener.onClick: 0
        // is purchase, 1 is manage, 2 is billing cycle and 3 is contact.
        view.findViewById<MaterialButton>(R.id.manage_elite_purchase_button).setOnClickListener(
            ButtonClickListener(
                0,
                this))
        view.findViewById<MaterialButton>(R.id.manage_elite_manage_button).setOnClickListener(
            ButtonClickListener(
                1,
                this))
        view.findViewById<MaterialButton>(R.id.manage_elite_billing_cycle_button).setOnClickListener(
            ButtonClickListener(
                2,
                this))
        view.findViewById<MaterialButton>(R.id.manage_elite_contact_button).setOnClickListener(
            ButtonClickListener(
                3,
                this))

        // This first draw happens as soon as the views exist, before onResume.
        updateUi()
    }

    override fun onError(error: ErrorResponse) {
        // Clear listener
        PurchaseManager.requireInstance().listener = null

        // The listener is cleared above before any code is checked, so even codes that are handled
        // silently end this registration.
        if (error.code == 0) {
            return
        }

        Timber.d("Purchase error ${error.code}: ${error.error}")

        // Code 7 only redraws from the current status and shows no dialog.
        if (error.code == 7) {
            // Refresh the UI with the current state
            updateUi()
            return
        }

        // Don't show alerts for these errors
        if (error.code == 4) {
            return
        }

        if (error.code == 1) {
            return
        }

        // Show the error message
        val actionableErrorMessage = error.error
        // Codes 0, 1, 4 and 7 have already returned. Any other code shows error.error through
        // ErrorDialogFragment under the "message" argument key.
        val errorDialog = ErrorDialogFragment().apply {
            arguments = Bundle().apply {
                putString("message", actionableErrorMessage)
            }
        }
        // The dialog is added to parentFragmentManager, the manager that holds this fragment.
        errorDialog.show(parentFragmentManager, "error_dialog")
    }

    override fun onEliteStatusUpdated(eliteStatus: EliteStatus) {
        // The argument is ignored; updateUi reads eliteStatus from PurchaseManager again instead.
        updateUi()
        // Clear listener
        PurchaseManager.requireInstance().listener = null
    }

    /**
     * The listener keeps a reference to the fragment and uses it for startActivity, requireContext
     * and lifecycleScope when clicked.
     */
    internal class ButtonClickListener(
        private val index: Int,
        private val fragment: ManageEliteFragment,
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            when (index) {
                0 -> {
                    // Purchase button
                    val eliteStatus =
                        PurchaseManager.requireInstance().eliteStatus
                    // The purchase button leads to Google Play only when the status has an expiry
                    // date, is not expired and does not auto-renew. For example, an expired
                    // status, or one with no expiresAt, opens PurchaseActivity instead.
                    if (null != eliteStatus && null != eliteStatus.expiresAt && !eliteStatus.isExpired && !eliteStatus.autoRenews) {
                        // Configure renewal
                        Analytics.logButtonPressed("manage-elite", "configure-renewal")
                        val context: Context = fragment.requireActivity()

                        // Go to Google Play subscription settings
                        var url =
                            "https://play.google.com/store/account/subscriptions"
                        val currentStatus =
                            PurchaseManager.requireInstance().eliteStatus
                        // The URL gets sku and package query parameters only for an unexpired
                        // subscription that has a productId; otherwise the generic subscriptions
                        // page opens.
                        if (null != currentStatus && currentStatus.isSubscription && null != currentStatus.productId && !currentStatus.isExpired) {
                            val sku: String =
                                currentStatus.productId!!
                            url =
                                "https://play.google.com/store/account/subscriptions?sku=$sku&package=${context.applicationContext.packageName}"
                        }
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // FLAG_ACTIVITY_NEW_TASK lets the view intent open the Play page or
                        // browser as its own task.
                        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        fragment.startActivity(i)
                    } else {
                        // Purchase now
                        Analytics.logButtonPressed("manage-elite", "purchase")
                        val i =
                            Intent(fragment.requireContext(), PurchaseActivity::class.java)
                        fragment.startActivity(i)
                    }
                }

                1 -> {
                    // Manage button
                    Analytics.logButtonPressed("manage-elite", "manage")
                    val context: Context = fragment.requireActivity()
                    // Go to Google Play subscription settings
                    var url = "https://play.google.com/store/account/subscriptions"
                    val eliteStatus =
                        PurchaseManager.requireInstance().eliteStatus
                    // This uses the same rule as the purchase branch: a deep link only for an
                    // unexpired subscription that has a productId.
                    if (null != eliteStatus && eliteStatus.isSubscription && null != eliteStatus.productId && !eliteStatus.isExpired) {
                        val sku = eliteStatus.productId!!
                        url =
                            "https://play.google.com/store/account/subscriptions?sku=$sku&package=${context.applicationContext.packageName}"
                    }
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    fragment.startActivity(i)
                }

                2 -> {
                    // Billing cycle button
                    Analytics.logButtonPressed("manage-elite", "billing-cycle")
                    val eliteStatus =
                        PurchaseManager.requireInstance().eliteStatus
                    if (null != eliteStatus) {
                        Timber.d("Elite status: $eliteStatus")
                        // Prefer the renewal product if one is set
                        var productId: String =
                            eliteStatus.renewalProductId ?: eliteStatus.productId ?: return
                        // This coroutine runs on Dispatchers.IO in the fragment's lifecycleScope,
                        // not the view's. The product id is wrapped in a Ref.ObjectRef before
                        // being passed to billingCycleChangeCoroutine together with the status
                        // snapshot.
                        fragment.lifecycleScope.launch(Dispatchers.IO) {
                            billingCycleChangeCoroutine(this, fragment, Ref.ObjectRef<String>().apply { element = productId }, eliteStatus)
                        }
                    }
                }

                3 -> {
                    // Email support button
                    Analytics.logButtonPressed("manage-elite", "email-support")
                    // supportEmailIntent builds the intent from the fragment's context, and
                    // startActivity launches it.
                    val emailIntent = supportEmailIntent(fragment.requireContext())
                    fragment.startActivity(emailIntent)
                }

                else -> throw NullPointerException()
            }
        }
    }

}
