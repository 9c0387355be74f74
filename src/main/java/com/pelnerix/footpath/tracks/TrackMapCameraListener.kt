package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class TrackMapCameraListener(private val fragment: TrackDetailsFragment) :
    MapboxMap.OnCameraMoveStartedListener {
    /**
     * The reason is passed straight through to the fragment.
     */
    override fun onCameraMoveStarted(reason: Int) = fragment.onCameraMoveStarted(reason)
}
