/*
 * Passes each map tap to the fragment and returns its answer, which tells Mapbox whether the tap
 * was consumed.
 */
package com.pelnerix.footpath.routes

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class RouteMapClickListener(private val activity: RouteDetailsFragment) : MapboxMap.OnMapClickListener {
  override fun onMapClick(it: LatLng): Boolean = activity.onMapClick(it)
}
