/*
 * Forwards map long clicks to the details fragment and returns false, so Mapbox treats the long
 * click as unconsumed.
 */
package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class TrackMapClickListener(private val fragment: TrackDetailsFragment) :
    MapboxMap.OnMapLongClickListener {
    override fun onMapLongClick(point: LatLng): Boolean {
        fragment.onMapLongClick(point)

        return false
    }
}
