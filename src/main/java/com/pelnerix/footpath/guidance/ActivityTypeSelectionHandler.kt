/*
 * Handles a chosen activity type as a function value: it writes the type onto the current recorded
 * track, then refreshes the activity's controls.
 */
package com.pelnerix.footpath.guidance

import com.pelnerix.footpath.models.ActivityType

internal class ActivityTypeSelectionHandler(private val activity: TrackerActivity) : (ActivityType) -> Unit {
    override fun invoke(type: ActivityType) {
        val trackManager = TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")
        // If the tracker or its track is null, nothing is written, but the controls are still
        // refreshed.
        trackManager.tracker?.track?.type = type
        activity.refreshControls()
    }
}
