package com.pelnerix.footpath.editor

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class CameraIdleListener(private val editor: EditorFragment) : MapboxMap.e_2 {
  override fun b() {
    // Reads the selected index at callback time, not at construction.
    editor.onCameraSettled(editor.selectedIndex)
  }
}
