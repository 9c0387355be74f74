/*
 * Turns clicks on the track details screen into actions on a TrackDetailsFragment. Each instance
 * serves one button, chosen by the integer code given to the constructor. Every click first logs a
 * button name to Analytics, then calls a fragment method, opens a dialog or popup, or hands off to
 * MainActivity. Editing and the 3D map read the track's elite tier from PurchaseManager, whose
 * instance must already exist. When the tier is below Legacy, those two actions open
 * PurchaseActivity with the matching PremiumFeature instead.
 */
package com.pelnerix.footpath.tracks

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.toRoute
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.gpx.GpxCodec
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.utils.kmlEarthIntent

/** Handles view clicks in [TrackDetailsFragment]. */
class TrackActionListener(
    private val action: Int,
    private val fragment: TrackDetailsFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The code is fixed for the listener's lifetime, so every click on the same view takes the
        // same branch; a code that none of the companion constants match ends in an exception.
        when (action) {
            IDX_EDIT -> {
                Analytics.logButtonPressed("track-details", "edit")

                with(fragment) {
                    // A PurchaseManager that has not been initialized throws IllegalStateException
                    // instead of counting the track as below Legacy.
                    if ((PurchaseManager.instance
                            ?: throw IllegalStateException("PurchaseManager must be initialized"))
                            .eliteTierForTrack(track) >= EliteTier.Legacy
                    ) {
                        // The track is converted to a route and the editor opens only when the
                        // hosting activity is a MainActivity; the event below is logged even when
                        // that cast fails.
                        val route = track.toRoute()
                        (activity as? MainActivity)?.showEditor(
                            route,
                            "track"
                        )
                        Analytics.logEvent(
                            Analytics.AnalyticsEvent.TrackDetailsCreateRoute,
                            null
                        )
                    } else {
                        // The elite_feature extra tells the purchase screen which feature was
                        // asked for, Edit here and Maps3d in the 3D map branch.
                        val intent = Intent(requireContext(), PurchaseActivity::class.java)
                        intent.putExtra("elite_feature", PremiumFeature.Edit)
                        startActivity(intent)
                    }
                }
            }

            IDX_3D_MAP -> {
                Analytics.logButtonPressed("track-details", "3d-map")

                with(fragment) {
                    if ((PurchaseManager.instance
                            ?: throw IllegalStateException("PurchaseManager must be initialized"))
                            .eliteTierForTrack(track) >= EliteTier.Legacy
                    ) {
                        // The file name is built from the track's display title with a kml
                        // extension; if exportTrackKml returns null, no activity starts and the
                        // click ends after logging.
                        GpxCodec.buildFileName(
                            track.displayReadyTitle(requireContext()), "kml"
                        ).let { fileName ->
                            GpxCodec.exportTrackKml(
                                track,
                                requireContext()
                            )?.let { kmlGeometry ->
                                startActivity(
                                    kmlEarthIntent(
                                        fileName, kmlGeometry,
                                        requireActivity()
                                    )
                                )
                            }
                        }
                    } else {
                        val intent = Intent(requireContext(), PurchaseActivity::class.java)
                        intent.putExtra("elite_feature", PremiumFeature.Maps3d)
                        startActivity(intent)
                    }
                }
            }

            IDX_DELETE -> {
                Analytics.logButtonPressed("track-details", "delete")

                with(fragment) {
                    // Nothing is deleted until the positive button is pressed, which hands the
                    // fragment to DeleteConfirmListener; the negative button gets a listener that
                    // does nothing.
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.track_details_delete_track_alert_title)
                        .setMessage(R.string.track_details_delete_track_alert_message)
                        .setNegativeButton(R.string.button_cancel, NoOpClickListener)
                        .setPositiveButton(
                            R.string.save_route_button_delete,
                            DeleteConfirmListener(this)
                        )
                        .show()
                }
            }

            IDX_EXPORT_GPX -> {
                Analytics.logButtonPressed("track-details", "export")
                fragment.exportRoute()
            }

            IDX_EDIT_TITLE -> {
                Analytics.logButtonPressed("track-details", "edit-title")
                fragment.showEditDialog()
            }

            // As with editing, the menu opens only when the hosting activity is a MainActivity;
            // otherwise only the log entry is made.
            IDX_MAIN_MENU -> {
                Analytics.logButtonPressed("track-details", "menu")
                (fragment.activity as? MainActivity)?.showMenu()
            }

            IDX_SHARE -> {
                Analytics.logButtonPressed("track-details", "share")
                // The popup is anchored to the clicked view, and the fragment itself handles
                // clicks on the share menu items.
                val popupMenu =
                    PopupMenu(fragment.requireContext(), v).apply {
                        menuInflater.inflate(
                            R.menu.menu_route_details_share,
                            menu
                        )
                        setOnMenuItemClickListener(
                            fragment
                        )
                    }
                popupMenu.show()
            }

            IDX_MAP_SETTINGS_TABLET -> {
                Analytics.logButtonPressed("track-details", "settings")
                fragment.showMapSettings()
            }

            // Does the same as IDX_MAP_SETTINGS_TABLET and logs the same button name, so analytics
            // cannot tell the two apart.
            IDX_MAP_SETTINGS -> {
                Analytics.logButtonPressed("track-details", "settings")
                fragment.showMapSettings()
            }

            IDX_SAVE -> {
                Analytics.logButtonPressed("track-details", "save")
                // Saving here only marks the track as changed through the fragment; what is
                // written and when is up to markTrackChanged.
                fragment.markTrackChanged()
            }

            IDX_LOCATE -> {
                Analytics.logButtonPressed("track-details", "locate")
                fragment.onLocateClick()
            }
            // Same as IDX_LOCATE, including the logged button name.
            IDX_LOCATE_TABLET -> {
                Analytics.logButtonPressed("track-details", "locate")
                fragment.onLocateClick()
            }
            else -> throw NullPointerException()
        }
    }

    companion object {
        /**
         * These codes are what callers pass as the action. They run from 0 to 11 with no gaps or
         * repeats, and each one selects exactly one branch in onClick.
         */
        const val IDX_MAP_SETTINGS_TABLET = 0
        const val IDX_SHARE = 1
        const val IDX_SAVE = 2
        const val IDX_MAIN_MENU = 3
        const val IDX_EDIT = 4
        const val IDX_EXPORT_GPX = 5
        const val IDX_DELETE = 6
        const val IDX_3D_MAP = 7
        const val IDX_EDIT_TITLE = 8
        const val IDX_LOCATE = 9
        const val IDX_LOCATE_TABLET = 10
        const val IDX_MAP_SETTINGS = 11
    }
}
