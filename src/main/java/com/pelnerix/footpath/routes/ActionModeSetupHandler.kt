/*
 * Configures the contextual action bar shown while routes are selected in the all-routes fragment.
 * It takes its title from the view model's selection and sets the menu, colours and callbacks. On
 * creation both adapters redraw the selection. The menu either adds the selected routes to a list
 * (Elite tier or above), opens the purchase screen, or asks before deleting them. Closing the bar
 * clears the selection, redraws both adapters and asks MainActivity to dismiss action mode.
 */
package com.pelnerix.footpath.routes

import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.lists.SelectListDialogFragment
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.afollestad.materialcab.attached.AttachedCab

internal class ActionModeSetupHandler(private val fragment: AllRoutesFragment) : (AttachedCab) -> Unit {
    override fun invoke(it: AttachedCab) {
        it.title(literal = fragment.viewModel.getSelectionTitle())
        it.menu(R.menu.context_menu_default_list)
        it.titleColor(R.color.colorOnSecondary)
        it.subtitleColor(R.color.colorOnSecondary)
        it.backgroundColor(R.color.secondaryColor)
        // Both the full and the filtered adapter are refreshed, so whichever one is showing draws
        // the current selection.
        it.onCreate { cab, menu ->
            fragment.adapter.refreshSelection()
            fragment.filteredAdapter.refreshSelection()
        }
        it.onSelection { item ->
            when (item.itemId) {
                R.id.action_add_routes_to -> {
                    Analytics.logButtonPressed("all-routes", "context-menu.add-to")

                    Analytics.logButtonPressed("route-list", "context-menu.add-to")

                    // Throws if no PurchaseManager instance exists yet, so it must be set up
                    // before this menu is used.
                    val purchaseManager = PurchaseManager.instance
                        ?: throw IllegalStateException("PurchaseManager must be initialized")
                    // Tiers at or above Elite pick a list in a dialog. Its callback adds the
                    // selection to that list and confirms with a snackbar.
                    if (purchaseManager.eliteTier >= EliteTier.Elite) {
                        SelectListDialogFragment { list: List ->
                            fragment.viewModel.addRoutesToList(list)
                            Snackbar.make(
                                fragment.requireView(),
                                fragment.getString(R.string.snackbar_saved_to_list),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }.show(fragment.parentFragmentManager, "SelectListDialogFragment")
                    } else {
                        // Lower tiers go to the purchase screen, and the elite_feature extra tells
                        // it which feature was asked for.
                        val feature = PremiumFeature.Lists
                        val intent = Intent(fragment.requireContext(), PurchaseActivity::class.java)
                        intent.putExtra("elite_feature", feature)
                        fragment.startActivity(intent)
                    }

                    // Returning true marks the item as handled, and every branch does so,
                    // including unknown ids.
                    true
                }
                R.id.action_delete_routes -> {
                    Analytics.logButtonPressed("all-routes", "context-menu.delete-routes")

                    MaterialAlertDialogBuilder(fragment.requireContext())
                        .setTitle(R.string.route_list_delete_route_alert_title)
                        .setMessage(R.string.route_list_delete_route_alert_subtitle)
                        .setNegativeButton(R.string.button_cancel, AllRoutesCancelListener)
                        .setPositiveButton(R.string.route_list_delete_route_alert_delete) { _, _ ->
                            fragment.viewModel.deleteSelectedRoutes()
                            // The safe cast skips the call when the activity is null or is not a
                            // MainActivity.
                            fragment.activity.let {
                                (it as? MainActivity)?.dismissActionMode()
                            }
                        }
                        .show()

                    true
                }
                else -> true
            }
        }
        it.onDestroy {
            // The selection is cleared before the refreshes, so both adapters redraw with nothing
            // selected.
            fragment.viewModel.clearSelection()
            fragment.adapter.refreshSelection()
            fragment.filteredAdapter.refreshSelection()
            fragment.activity.let {
                (it as? MainActivity)?.dismissActionMode()
            }
            true
        }
        it.slideDown()
    }
}
