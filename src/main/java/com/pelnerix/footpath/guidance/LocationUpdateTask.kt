package com.pelnerix.footpath.guidance

import java.util.TimerTask

/**
 * Resets guidance with the current heading when the track manager is off route, not muted and running.
 */
class LocationUpdateTask(
    private val trackManager: TrackManager,
    private val trackSnapshot: GuidanceEngine
) : TimerTask() {
    override fun run() {
        if (trackManager.isOffRoute && !trackManager.muted && trackManager.state == GuidanceState.Running) {
            trackSnapshot.resetAndAnnounce(trackManager.tracker?.heading)
        }
        // Cleared on every run, whether or not guidance was reset.
        trackManager.offRouteTask = null
    }
}
