/*
 * Handles taps on items in the route list's contextual action bar, choosing an action by menu item
 * id. It reaches the RouteListFragment through the RouteListSheetConfigurer. Adding routes to a
 * list opens a list picker for Elite users and otherwise opens PurchaseActivity for the Lists
 * feature. Deleting asks for confirmation first, while hide and color call straight into the
 * fragment. Every tap is reported as handled.
 */
package com.pelnerix.footpath.routes

import android.content.Intent
import android.view.MenuItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.R
import com.pelnerix.footpath.lists.SelectListDialogFragment
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager

class RouteListMenuListener(private val owner: RouteListSheetConfigurer) : (MenuItem) -> Boolean {
    override fun invoke(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_routes_to -> {
                val fragment = owner.fragment
                Analytics.logButtonPressed("route-list", "context-menu.add-to")
                // Reading the tier requires PurchaseManager to be set up, so a missing instance
                // throws instead of falling through to the store.
                val purchaseManager = PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized")
                // Any tier that compares at or above Elite gets the picker; lower tiers go to the
                // store.
                if (purchaseManager.eliteTier >= EliteTier.Elite) {
                    SelectListDialogFragment(SavedToListHandler(fragment))
                        .show(fragment.childFragmentManager, "SelectListDialogFragment")
                } else {
                    // Lists are an elite feature; send the user to the store instead.
                    val intent = Intent(fragment.requireContext(), PurchaseActivity::class.java)
                    intent.putExtra("elite_feature", PremiumFeature.Lists)
                    fragment.startActivity(intent)
                }
            }
            R.id.action_delete_routes -> {
                val fragment = owner.fragment
                Analytics.logButtonPressed("route-list", "context-menu.delete-routes")
                // The two action buttons share one listener class and are told apart by its first
                // argument: 0 goes with the remove-from-list button and 1 with the delete button.
                MaterialAlertDialogBuilder(fragment.requireContext())
                    .setTitle(R.string.route_list_delete_route_alert_title)
                    .setMessage(R.string.route_list_delete_route_alert_subtitle)
                    .setNeutralButton(R.string.button_cancel, RouteCancelListener)
                    .setNegativeButton(
                        R.string.route_list_delete_route_alert_remove_from_list,
                        RouteListDialogClickListener(0, fragment)
                    )
                    .setPositiveButton(
                        R.string.route_list_delete_route_alert_delete,
                        RouteListDialogClickListener(1, fragment)
                    )
                    .show()
            }
            R.id.action_hide_routes -> owner.fragment.hideRoutes()
            R.id.action_color_routes -> owner.fragment.logColorRoutes()
        }
        return true
    }
}
