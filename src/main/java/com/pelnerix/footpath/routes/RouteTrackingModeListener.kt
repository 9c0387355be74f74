/*
 * At each camera move start, stores the passed int as the fragment's selectedTab, which the idle
 * listener reads afterward.
 */
package com.pelnerix.footpath.routes

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class RouteTrackingModeListener(private val activity: RouteDetailsFragment) :
    MapboxMap.OnCameraMoveStartedListener {
  override fun onCameraMoveStarted(trackingMode: Int) {
    activity.selectedTab = trackingMode
  }
}
