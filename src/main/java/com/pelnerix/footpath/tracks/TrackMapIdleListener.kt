package com.pelnerix.footpath.tracks

import com.mapbox.mapboxsdk.maps.w

internal class TrackMapIdleListener(private val fragment: TrackDetailsFragment) :
    w.e_2 {
    /**
     * Reads the fragment's current tab id on each call, then passes it to onSheetSettled.
     */
    override fun b() = fragment.onSheetSettled(fragment.getSelectedTabId())
}
