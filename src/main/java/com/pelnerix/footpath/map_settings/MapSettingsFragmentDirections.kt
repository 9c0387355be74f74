/*
 * Navigation actions from the map settings screen to the basemap and overlay pickers, each
 * carrying a tier.
 */
package com.pelnerix.footpath.map_settings

import androidx.navigation.NavDirections
import com.pelnerix.footpath.models.EliteTier

/**
 * Navigation actions leaving the map settings screen.
 */
class MapSettingsFragmentDirections private constructor() {
  companion object {
    /**
     * When no tier is passed, the action carries EliteTier.None.
     */
    fun actionMapSettingsFragmentToMapBasemapsFragment(
      eliteTier: EliteTier = EliteTier.None
    ): NavDirections = ActionMapSettingsFragmentToMapBasemapsFragment(eliteTier)

    /**
     * As with the basemaps action, an omitted tier becomes EliteTier.None.
     */
    fun actionMapSettingsFragmentToMapOverlaysFragment(
      eliteTier: EliteTier = EliteTier.None
    ): NavDirections = ActionMapSettingsFragmentToMapOverlaysFragment(eliteTier)
  }
}
