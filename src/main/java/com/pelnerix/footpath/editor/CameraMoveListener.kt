package com.pelnerix.footpath.editor

import com.mapbox.mapboxsdk.maps.MapboxMap

internal class CameraMoveListener(private val editor: EditorFragment) : MapboxMap.c {
  override fun d() {
    // Passes the current selected index, read fresh on every callback.
    editor.onUndoStateChanged(editor.selectedIndex)
  }
}
