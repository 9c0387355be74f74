/*
 * Navigation actions from the basemaps screen to the map preview.
 */
package com.pelnerix.footpath.map_settings

import androidx.navigation.NavDirections
import com.pelnerix.footpath.models.EliteTier

/**
 * Navigation actions leaving the basemaps screen.
 */
class MapBasemapsFragmentDirections private constructor() {
  companion object {
    /**
     * Wraps both nullable ids and the tier in the preview action object.
     */
    fun actionMapBasemapsFragmentToMapPreviewFragment(
      basemapId: String?,
      overlayId: String?,
      eliteTier: EliteTier
    ): NavDirections = ActionMapBasemapsFragmentToMapPreviewFragment(basemapId, overlayId, eliteTier)
  }
}
