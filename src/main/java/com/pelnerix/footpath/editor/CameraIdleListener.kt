/*
 * Forwards each map camera-idle event to the editor, passing the editor's current selectedIndex.
 */
package com.pelnerix.footpath.editor

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class CameraIdleListener(private val editor: EditorFragment) : MapboxMap.OnCameraIdleListener {
  override fun onCameraIdle() {
    editor.onCameraSettled(editor.selectedIndex)
  }
}
