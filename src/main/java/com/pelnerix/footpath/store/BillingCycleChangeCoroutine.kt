/*
 * Looks up the store details of the subscription named by plan, finds the offer for the other
 * billing period, and shows a dialog comparing both offers with the current expiry date. The
 * lookups run in the caller's context. The dialog is built in a coroutine launched on the main
 * dispatcher of the given scope. Confirming makes the fragment the PurchaseManager listener and
 * then asks PurchaseManager to change the subscription, while cancelling only logs an analytics
 * event. If any needed detail is missing, nothing is shown.
 */
package com.pelnerix.footpath.store

import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.EliteStatus
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun billingCycleChangeCoroutine(
    scope: CoroutineScope,
    fragment: ManageEliteFragment,
    plan: Ref.ObjectRef<String>,
    status: EliteStatus
) {
    // Fails fast with IllegalStateException if the singleton was never set, and every later step
    // re-reads the instance the same way.
    val purchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")

    // plan.element is read here for the lookup, and a null result ends the function without
    // showing any error.
    val skuDetails = purchaseManager.getSkuDetails(plan.element)

    if (skuDetails != null) {
        // ISO 8601 period of the current subscription
        val planIsYearly = skuDetails.subscriptionPeriod == "P1Y"

        // The two slots always get opposite lookups: for a P1Y plan, yearlyPlan comes from
        // findSubscriptionWithCode12 and monthlyPlan from findSubscriptionWithoutTrial, and the
        // reverse otherwise.
        val yearlyPlan = if (planIsYearly) {
            (PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized"))
                    .findSubscriptionWithCode12()
        } else {
            (PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized"))
                    .findSubscriptionWithoutTrial()
        }

        val monthlyPlan = if (!planIsYearly) {
            (PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized"))
                    .findSubscriptionWithCode12()
        } else {
            (PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized"))
                    .findSubscriptionWithoutTrial()
        }

        // These target details go to changeSubscription: alternateSkuDetails when the current
        // period is not P1Y, otherwise baseSkuDetails.
        val newPlanSkuDetails = if (!planIsYearly) {
            (PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized"))
                    .alternateSkuDetails
        } else {
            (PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized"))
                    .baseSkuDetails
        }

        if (newPlanSkuDetails != null && yearlyPlan != null && monthlyPlan != null) {
            scope.launch(Dispatchers.Main) {
                // The fragment may be detached by the time this runs, and returning early keeps
                // requireContext and getString from running on a detached fragment.
                if (!fragment.isAdded) {
                    return@launch
                }

                val currentYearlyTitle = yearlyPlan.title
                // The first offer text pairs the yearly slot's price format and savings with the
                // current plan's details, and the second pairs the monthly slot with the target
                // details.
                val currentYearlyOfferText = with(PurchaseManager.instance
                        ?: throw IllegalStateException("PurchaseManager must be initialized")) {
                    buildOfferText(yearlyPlan.priceFormat, skuDetails, yearlyPlan.savingsPercent)
                }

                val currentMonthlyTitle = monthlyPlan.title
                val currentMonthlyOfferText = with(PurchaseManager.instance
                        ?: throw IllegalStateException("PurchaseManager must be initialized")) {
                    buildOfferText(monthlyPlan.priceFormat, newPlanSkuDetails, monthlyPlan.savingsPercent)
                }

                // A null expiry falls back to today's date, in the locale's medium style.
                val expiry = DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format((status.expiresAt ?: Date()))

                // The five arguments are positional, so their order must match the placeholders in
                // the string resource.
                val message = fragment.getString(
                    R.string.manage_elite_billing_cycle_alert_message,
                    currentYearlyTitle, currentYearlyOfferText,
                    currentMonthlyTitle, currentMonthlyOfferText,
                    expiry
                )

                MaterialAlertDialogBuilder(fragment.requireContext())
                        .setTitle(R.string.manage_elite_billing_cycle_alert_title)
                        .setMessage(message)
                        .setNegativeButton(R.string.button_cancel) { _: DialogInterface, _: Int ->
                            Analytics.logButtonPressed("manage-elite", "billing-cycle-cancel")
                        }
                        .setPositiveButton(R.string.manage_elite_billing_cycle_alert_switch) { _, _ ->
                            Analytics.logButtonPressed("manage-elite", "billing-cycle-switch")

                            val managerInstance = PurchaseManager.instance
                                    ?: throw IllegalStateException("PurchaseManager must be initialized")
                            // The fragment is set as listener before the change starts, so it is
                            // already in place when changeSubscription runs.
                            managerInstance.listener = fragment
                            val switchManager = PurchaseManager.instance
                                    ?: throw IllegalStateException("PurchaseManager must be initialized")
                            // plan.element is read again at click time, so this passes whatever
                            // the shared reference holds at that moment.
                            switchManager.changeSubscription(
                                newPlanSkuDetails,
                                plan.element,
                                fragment.requireActivity()
                            )
                        }
                        .show()
            }
        }
    }
}
