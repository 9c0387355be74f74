package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.maps.w

internal class TrackMapCameraListener(private val fragment: TrackDetailsFragment) :
    w.f_2 {
    /**
     * The int is passed straight through as the selected tab id.
     */
    override fun a(mode: Int) = fragment.setSelectedTabId(mode)
}
