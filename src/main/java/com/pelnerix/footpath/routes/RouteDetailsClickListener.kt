/*
 * Handles clicks on the route details screen, with one listener per button, told apart by an
 * integer kind. Each known kind logs the button to analytics, casts owner to RouteDetailsFragment
 * and calls one of its actions. These are title edit, map settings, menu, location, list picker,
 * KML sharing, delete confirmation, offline menu, export, editor, opening an external map app, or
 * a share popup.
 */
package com.pelnerix.footpath.routes

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.PopupMenu
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.displayReadyTitle
import java.net.URLEncoder

/**
 * owner must be a RouteDetailsFragment for kinds 0 to 14, or the cast throws ClassCastException.
 * Any other kind does nothing, because the when has no else branch.
 */
class RouteDetailsClickListener(
    private val kind: Int,
    private val owner: Any
) : View.OnClickListener {
    override fun onClick(it: View?) {
        when (kind) {
        0 -> {
            Analytics.logButtonPressed("route-details", "save")
            (owner as RouteDetailsFragment).startTitleEdit()
        }
        // Kinds 12 and 13 run the same action, as do kinds 10 and 11.
        12 -> {
            Analytics.logButtonPressed("route-details", "settings")
            (owner as RouteDetailsFragment).openMapSettings()
        }
        13 -> {
            Analytics.logButtonPressed("route-details", "settings")
            (owner as RouteDetailsFragment).openMapSettings()
        }
        1 -> {
            Analytics.logButtonPressed("route-details", "menu")
            (owner as RouteDetailsFragment).activity.let {
                (it as? MainActivity)?.showMenu()
            }
        }
        10 -> {
            Analytics.logButtonPressed("route-details", "locate")
            (owner as RouteDetailsFragment).updateLocationComponent()
        }
        11 -> {
            Analytics.logButtonPressed("route-details", "locate")
            (owner as RouteDetailsFragment).updateLocationComponent()
        }
        9 -> {
            Analytics.logButtonPressed("route-details", "edit-title")
            (owner as RouteDetailsFragment).onEditRouteClick()
        }
        8 -> {
            Analytics.logButtonPressed("route-details", "add-to-list")
            (owner as RouteDetailsFragment).showListPicker()
        }

        7 -> {
            Analytics.logButtonPressed("route-details", "3d-map")
            (owner as RouteDetailsFragment).shareKml()
        }
        6 -> {
            Analytics.logButtonPressed("route-details", "delete")
            // On confirm the route is deleted, and then MainActivity closes the details and shows
            // the menu. Cancel only closes the dialog.
            with(owner as RouteDetailsFragment) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.route_details_delete_route_alert_title)
                    .setMessage(R.string.route_details_delete_route_alert_message)
                    .setNegativeButton(R.string.button_cancel, RouteCancelListener)
                    .setPositiveButton(R.string.route_details_delete_route_alert_delete) { _, _ ->
                        viewModel.deleteRoute()
                        (activity as? MainActivity)?.dismissRouteDetails()
                        (activity as? MainActivity)?.showMenu()
                    }
                    .show()
            }
        }
        5 -> {
            Analytics.logButtonPressed("route-details", "download")
            (owner as RouteDetailsFragment).showOfflineMenu()
        }
        4 -> {
            Analytics.logButtonPressed("route-details", "export")
            (owner as RouteDetailsFragment).onExportClick()
        }
        3 -> {
            Analytics.logButtonPressed("route-details", "edit")
            (owner as RouteDetailsFragment).openEditor()
        }
        2 -> {
            Analytics.logButtonPressed("route-details", "open-maps")

            val route = (owner as RouteDetailsFragment).route

            // Uses the route's first coordinate, and first() throws NoSuchElementException if the
            // route has none.
            val latitude = route.coordinates.first().latitude()
            val longitude = route.coordinates.first().longitude()
            val label = route.displayReadyTitle(owner.requireContext())
            // Example: latitude 47.5, longitude 8.2 and label Ridge encode to
            // 47.5%2C8.2+%28Ridge%29, giving geo:47.5,8.2?q=47.5%2C8.2+%28Ridge%29.
            val encodedLabel = URLEncoder.encode("$latitude,$longitude ($label)")

            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:$latitude,$longitude?q=$encodedLabel")
            )
            owner.startActivity(intent)

            Analytics.logEvent(Analytics.AnalyticsEvent.RouteDetailsOpenMaps)
        }
        14 -> {
            Analytics.logButtonPressed("route-details", "share")
            with(owner as RouteDetailsFragment) {
                // The popup is anchored to the clicked view, which must not be null. owner
                // receives the share menu's item clicks.
                PopupMenu(requireContext(), it!!).apply {
                    menuInflater.inflate(R.menu.menu_route_details_share, menu)
                    setOnMenuItemClickListener(owner)
                    show()
                }
            }
        }
    }
    }
}
