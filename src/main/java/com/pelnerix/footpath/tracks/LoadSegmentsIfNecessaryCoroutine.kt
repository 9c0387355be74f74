/*
 * Rebuilds the track's points from loadRawSegments with null passed as the raw segments, then
 * reloads the view model's segments on the main dispatcher; unlike loadSegmentsCoroutine, nothing
 * is saved.
 */
package com.pelnerix.footpath.tracks

import com.pelnerix.footpath.api.loadRawSegments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadSegmentsIfNecessaryCoroutine(
    viewModel: TrackDetailsViewModel,
) {
    viewModel.track.trackPoints =
        viewModel.track.loadRawSegments(
            viewModel.context,
            null,
        ).toMutableList()

    launch(Dispatchers.Main) {
        viewModel.loadTrackSegments()
    }
}
