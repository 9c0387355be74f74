/*
 * Passes map long-clicks to the editor, and returns the editor's Boolean result to Mapbox to say
 * whether the click was consumed.
 */
package com.pelnerix.footpath.editor

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class MapLongClickListener(private val editor: EditorFragment) : MapboxMap.OnMapLongClickListener {
  override fun onMapLongClick(it: LatLng): Boolean {
    return editor.onMapLongClick(it)
  }
}
