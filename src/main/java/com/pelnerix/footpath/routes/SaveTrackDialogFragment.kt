/*
 * Uses the save-route dialog to save a track. It exposes the base fields under track names through
 * delegated properties, and after the base onStart sets up navigation it relabels the toolbar and
 * the save button.
 */
package com.pelnerix.footpath.routes

import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.pelnerix.footpath.R

class SaveTrackDialogFragment() : SaveRouteDialogFragment() {
    /**
     * The delegate reads and writes the base field directly, so reading selectedActivity before it
     * is set throws.
     */
    var title by this::itemTitle
    var subtitle by this::placeholderTitle
    var selectedActivity by this::activityType
    var onlyTitle = false

    fun setListener(listener: SaveRouteFragment.SaveRouteListener) = setCallback(listener)

    override fun onStart() {
        super.onStart()
        requireView().findViewById<Toolbar>(R.id.save_route_toolbar)
            .setTitle(getString(R.string.save_track_title))
        requireView().findViewById<Button>(R.id.save_route_save_button)
            .setText(getString(R.string.save_track_button_save))
    }
}
