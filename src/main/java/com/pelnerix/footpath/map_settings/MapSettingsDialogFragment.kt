/*
 * Hosts the map settings screens inside a dialog with its own nav graph and toolbar, and relays
 * MapSettingsFragment events to an outer callback. onViewCreated adds the nav host, and onStart
 * sizes the window. onResume wires the toolbar and pushes isExpanded and eliteTier into the
 * visible settings screen. Back presses and the toolbar's navigation button both navigate up
 * inside the dialog, and close it only when navigateUp returns false.
 */
package com.pelnerix.footpath.map_settings

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.pelnerix.footpath.R
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup.MapOverlay
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.EliteTier
import kotlin.math.min

class MapSettingsDialogFragment : DialogFragment(),
    MapSettingsFragment.MapSettingsListener {
  /**
   * Copied into MapSettingsFragment.clearMapVisible on each resume, so set it before the dialog is
   * shown or resumed.
   */
  var isExpanded: Boolean = false
  /**
   * Copied into the settings screen on each resume, like isExpanded.
   */
  var eliteTier: EliteTier = EliteTier.None

  /**
   * Receives the forwarded events; when it is null they are dropped.
   */
  var callback: MapSettingsFragment.MapSettingsListener? = null

  /**
   * Also acts as a flag that the toolbar has already been wired to the nav controller for the
   * current view.
   */
  private var destinationListener: ToolbarDestinationListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Must run in onCreate, before the dialog is built, for the theme to take effect.
    setStyle(STYLE_NORMAL, R.style.MapDialog)
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_map_settings_dialog, container, false)

  override fun onDestroyView() {
    super.onDestroyView()
    // Clearing it lets the next view wire its toolbar and register a new listener.
    destinationListener = null
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Back presses go to the inner nav controller first. The dialog closes only when navigateUp
    // returns false.
    return object : Dialog(requireContext(), theme) {
      override fun onBackPressed() {
        // The nav host added in onViewCreated is the first child fragment.
        val fragment = childFragmentManager.fragments.first()
        val navController = fragment.findNavController()

        if (!navController.navigateUp()) {
          dismiss()
        }
      }
    }
  }

  override fun onStart() {
    super.onStart()

    val displayRect = Rect()
    val maxDialogWidth = resources.getDimensionPixelSize(R.dimen.max_dialog_width)
    val maxDialogHeight = resources.getDimensionPixelSize(R.dimen.max_dialog_height)

    dialog?.window?.decorView?.getWindowVisibleDisplayFrame(displayRect)

    // Each side is capped by its dimension. For example, a 1080-pixel-wide visible frame with a
    // 600-pixel maximum gives a width of 600.
    dialog?.window?.setLayout(
        min(displayRect.width(), maxDialogWidth),
        min(displayRect.height(), maxDialogHeight)
    )
  }

  override fun onResume() {
    super.onResume()

    val toolbar = requireView().findViewById<Toolbar>(R.id.map_settings_toolbar)
    val fragment = childFragmentManager.fragments.first()
    val navController = fragment.findNavController()

    if (destinationListener == null) {
      toolbar.setupWithNavController(navController)
    }

    val host = childFragmentManager.findFragmentByTag(
        "nav_host")
    // The nav host's last child is the screen on top. as? leaves settings null when that screen is
    // not a MapSettingsFragment, and the values are then not pushed.
    val settings = host?.childFragmentManager?.fragments?.last() as? MapSettingsFragment
    settings?.clearMapVisible = isExpanded
    settings?.eliteTier = eliteTier

    if (destinationListener == null) {
      // Registered after setupWithNavController, so its icon is applied after the toolbar's own
      // setup.
      val listener = ToolbarDestinationListener(toolbar)
      destinationListener = listener
      navController.addOnDestinationChangedListener(listener)
    }

    // Replaces the navigation click handler set by setupWithNavController, so the button behaves
    // like a back press.
    toolbar.setNavigationOnClickListener {
      if (!navController.navigateUp()) {
        dismiss()
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val fragment = NavHostFragment.create(R.navigation.map_settings_graph)

    childFragmentManager.beginTransaction()
        .replace(R.id.map_settings_nav_host, fragment, "nav_host")
        .commit()

    // Setting a click listener makes the block clickable, so taps on it are consumed instead of
    // reaching views beneath.
    requireView()
        .findViewById<FrameLayout>(R.id.settings_button_block)
        .setOnClickListener(NoOpClickListener)
  }

  override fun onClearMap() {
    callback?.onClearMap()
    // Clearing the map also closes the dialog; the other events are only forwarded and leave it
    // open.
    dismiss()
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Reruns the parent fragment's onStart once the dialog closes; does nothing when there is no
    // parent fragment.
    parentFragment?.onStart()
  }

  override fun onActivityChanged(from: ActivityType, to: ActivityType) {
    callback?.onActivityChanged(from, to)
  }

  override fun onBasemapChanged(from: MapBasemap, to: MapBasemap) {
    callback?.onBasemapChanged(from, to)
  }

  override fun onOverlaysChanged(from: Set<MapOverlay>, to: Set<MapOverlay>) {
    callback?.onOverlaysChanged(from, to)
  }
}
