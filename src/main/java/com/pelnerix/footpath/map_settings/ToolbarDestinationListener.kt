/*
 * Sets the toolbar's navigation icon to a close icon whenever navigation reaches the map settings
 * screen. It leaves the icon unchanged for every other destination.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.pelnerix.footpath.R

internal class ToolbarDestinationListener(
  private val toolbar: Toolbar
) : NavController.OnDestinationChangedListener {
  override fun onDestinationChanged(
      controller: NavController, destination: NavDestination,
      arguments: Bundle?
  ) {
    // Only the settings screen gets the close icon here.
    if (destination.id == R.id.mapSettingsFragment) {
      toolbar.navigationIcon = AppCompatResources.getDrawable(toolbar.context,
          R.drawable.ic_round_close)
    }
  }
}
