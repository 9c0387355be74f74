package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.w

/**
 * Each point is handed unchanged to the fragment's onMapClick handler.
 */
internal class TrackMapLongClickListener(private val fragment: TrackDetailsFragment) :
    w.o {
    override fun a(point: LatLng) = fragment.onMapClick(point)
}
