/*
 * Handles taps on the track list's contextual menu. The delete item logs an analytics event and
 * opens a confirmation dialog, and only its confirm button goes on to DeleteTracksConfirmListener.
 */
package com.pelnerix.footpath.tracks

import android.view.MenuItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics

internal class ContextMenuItemClickAction(private val fragment: TrackListFragment) :
    (MenuItem) -> Boolean {
    override fun invoke(item: MenuItem): Boolean {
        // Only the delete item is handled; any other id falls through with no action.
        when (item.itemId) {
            R.id.action_delete_tracks -> {
                Analytics.logButtonPressed(
                    "all-tracks",
                    "context-menu.delete-tracks",
                )
                val builder = MaterialAlertDialogBuilder(fragment.requireContext())
                    .setTitle(R.string.track_list_delete_track_alert_title)
                    .setMessage(R.string.track_list_delete_track_alert_subtitle)
                    .setNegativeButton(R.string.button_cancel, NoOpClickListener2)
                    .setPositiveButton(
                        R.string.track_list_delete_track_alert_delete,
                        DeleteTracksConfirmListener(fragment),
                    )

                builder.show()
            }
        }

        // True is returned for every item, so each tap counts as handled.
        return true
    }
}
