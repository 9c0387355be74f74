package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.w

internal class TrackMapClickListener(private val fragment: TrackDetailsFragment) :
    w.p {
    /**
     * Forwards the point to onMapLongClick and always returns false.
     */
    override fun a(point: LatLng): Boolean {
        fragment.onMapLongClick(point)

        return false
    }
}
