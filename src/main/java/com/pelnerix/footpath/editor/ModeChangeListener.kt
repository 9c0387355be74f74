/*
 * Hands the camera-move-started reason code from Mapbox straight to the editor's
 * onSelectionChanged.
 */
package com.pelnerix.footpath.editor

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class ModeChangeListener(private val editor: EditorFragment) : MapboxMap.OnCameraMoveStartedListener {
  override fun onCameraMoveStarted(mode: Int) {
    editor.onSelectionChanged(mode)
  }
}
