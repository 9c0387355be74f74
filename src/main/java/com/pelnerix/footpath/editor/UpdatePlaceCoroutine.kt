/*
 * Reverse-geocodes a point and stores the first result's place in the view model, or null when
 * there is no result.
 */
package com.pelnerix.footpath.editor

import com.pelnerix.footpath.api.ReverseGeocoder
import com.mapbox.geojson.Point

internal suspend fun updatePlaceCoroutine(viewModel: EditorViewModel, point: Point) {
  val geocodedPlace = ReverseGeocoder()
    .reverseGeocode(point, viewModel.context).firstOrNull()

  viewModel.setPlace(geocodedPlace?.place)
}
