/*
 * Fetches the raw segments stored under a segment id and turns them into the track's points. It
 * saves them and then reloads the view model's segments on the main dispatcher; a null fetch
 * result leaves the track untouched and skips the reload.
 */
package com.pelnerix.footpath.tracks

import com.pelnerix.footpath.api.RawFileService
import com.pelnerix.footpath.api.loadRawSegments
import com.pelnerix.footpath.api.saveRawSegments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadSegmentsCoroutine(
    viewModel: TrackDetailsViewModel,
    segmentId: String,
) {
    val rawFileService = RawFileService.getInstance()

    val rawSegments = rawFileService.getRawTrackSegments(segmentId).value
    if (rawSegments != null) {
        viewModel.track.trackPoints =
            viewModel.track.loadRawSegments(
                viewModel.context,
                rawSegments,
            ).toMutableList()

        // An empty list of points is not saved, though the reload below still runs.
        if (viewModel.track.trackPoints.isNotEmpty()) {
            viewModel.track.saveRawSegments(viewModel.context)
        }

        launch(Dispatchers.Main) {
            viewModel.loadTrackSegments()
        }
    }
}
