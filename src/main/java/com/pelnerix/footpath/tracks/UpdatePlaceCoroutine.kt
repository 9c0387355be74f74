/*
 * Reverse geocodes a point. If the first result has a place, it is stored on the track, posted to
 * currentPlace and the track is saved; otherwise nothing changes.
 */
package com.pelnerix.footpath.tracks

import com.pelnerix.footpath.api.ReverseGeocoder
import com.mapbox.geojson.Point

internal suspend fun updatePlaceCoroutine(
    viewModel: TrackDetailsViewModel,
    point: Point,
) {
    ReverseGeocoder().reverseGeocode(point, viewModel.context)
        .firstOrNull()?.place?.let { place ->
            viewModel.track.place = place
            viewModel.currentPlace.postValue(place)
            viewModel.saveTrack(false)
        }
}
