/*
 * Forwards every camera-move event to the editor's onUndoStateChanged, with its current
 * selectedIndex as argument.
 */
package com.pelnerix.footpath.editor

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class CameraMoveListener(private val editor: EditorFragment) : MapboxMap.OnCameraMoveListener {
  override fun onCameraMove() {
    editor.onUndoStateChanged(editor.selectedIndex)
  }
}
