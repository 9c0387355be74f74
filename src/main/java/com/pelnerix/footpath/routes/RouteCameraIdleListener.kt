/*
 * Once the map camera stops moving, refits the fragment's elevation range for its currently
 * selected tab.
 */
package com.pelnerix.footpath.routes

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class RouteCameraIdleListener(private val activity: RouteDetailsFragment) :
    MapboxMap.OnCameraIdleListener {
  override fun onCameraIdle() {
    activity.fitElevationRange(activity.selectedTab)
  }
}
