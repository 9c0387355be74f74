/*
 * Hands each long press on the map to the fragment, then returns false, so Mapbox treats the event
 * as not consumed.
 */
package com.pelnerix.footpath.routes

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class RouteMapLongClickListener(private val activity: RouteDetailsFragment) : MapboxMap.OnMapLongClickListener {
  override fun onMapLongClick(it: LatLng): Boolean {
    activity.onMapLongClick(it)
    return false
  }
}
