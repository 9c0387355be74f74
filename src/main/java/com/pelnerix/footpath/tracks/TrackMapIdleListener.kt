package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class TrackMapIdleListener(private val fragment: TrackDetailsFragment) :
    MapboxMap.OnCameraIdleListener {
    /**
     * Refits the map padding and the track's camera position once the camera comes to rest.
     */
    override fun onCameraIdle() = fragment.updateMapLayers()
}
