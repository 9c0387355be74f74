/*
 * Forwards plain map taps to the details fragment, whose Boolean result tells Mapbox whether the
 * tap was consumed.
 */
package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class TrackMapLongClickListener(private val fragment: TrackDetailsFragment) :
    MapboxMap.OnMapClickListener {
    override fun onMapClick(point: LatLng) = fragment.onMapClick(point)
}
