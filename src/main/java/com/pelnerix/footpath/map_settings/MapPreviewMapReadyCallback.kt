/*
 * Applies a stored camera position to a ready Mapbox map and loads the style from the fragment's
 * settings URL. Once that style has loaded, it hands the map to MapPreviewFragment.onMapReady.
 */
package com.pelnerix.footpath.map_settings

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import kotlin.jvm.internal.Ref

internal class MapPreviewMapReadyCallback(
  private val fragment: MapPreviewFragment,
  private val latLngRef: Ref.ObjectRef<LatLng>,
  private val zoomRef: Ref.DoubleRef
) : OnMapReadyCallback {
  override fun onMapReady(map: MapboxMap) {
    map.cameraPosition = CameraPosition.Builder().run {
      // The refs are read when the map is ready, not at construction, so values written to them
      // before then are used.
      target(latLngRef.element)
      zoom(zoomRef.element)
      build()
    }

    map.setStyle(fragment.settings.url) {
      fragment.onMapReady(map)
    }
  }
}
