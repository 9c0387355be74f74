/*
 * Navigation actions from the overlays screen to the map preview.
 */
package com.pelnerix.footpath.map_settings

import androidx.navigation.NavDirections
import com.pelnerix.footpath.models.EliteTier

/**
 * Navigation actions leaving the overlays screen.
 */
class MapOverlaysFragmentDirections private constructor() {
  companion object {
    /**
     * Wraps both nullable ids and the tier in the preview action object.
     */
    fun actionMapOverlaysFragmentToMapPreviewFragment(
      basemapId: String?,
      overlayId: String?,
      eliteTier: EliteTier
    ): NavDirections = ActionMapOverlaysFragmentToMapPreviewFragment(basemapId, overlayId, eliteTier)
  }
}
