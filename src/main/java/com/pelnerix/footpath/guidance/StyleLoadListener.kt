/*
 * Forwards every camera-move start, whatever its reason code, to the fragment's recenter-button
 * update.
 */
package com.pelnerix.footpath.guidance

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class StyleLoadListener (
    private val guidance: TrackerMapFragment,
) : MapboxMap.OnCameraMoveStartedListener {

    override fun onCameraMoveStarted(reason: Int) {
        guidance.updateRecenterButton()
    }

}
