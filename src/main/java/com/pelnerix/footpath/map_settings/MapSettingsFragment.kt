/*
 * Runs the map settings page, which shows the current activity, basemap, overlays and distance
 * unit, plus attribution chips for the basemap. Each option row opens a sub-page through
 * navigation or a units dialog. The sub-page reports the choice back through one of the callback
 * interfaces this class implements. The handler stores the choice in default SharedPreferences or
 * through ActivityType, refreshes the labels, and passes the previous and new values to the
 * nearest ancestor MapSettingsListener. updateViews recomputes basemap, overlays and activity type
 * each time it runs and does nothing while there is no view.
 */
package com.pelnerix.footpath.map_settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.settings.UnitsDialogFragment
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.utils.DistanceUnit
import org.json.JSONArray

class MapSettingsFragment :
  Fragment(),
  ActivityTypeFragment.Callback,
  MapBasemapsFragment.OnBasemapSelectedListener,
  MapOverlaysFragment.OverlaysChangeListener,
  UnitsDialogFragment.UnitSelectionListener {

  /**
   * Set by updateViews once a view exists. Reading it before that, as onBasemapChosen does for
   * previous, throws UninitializedPropertyAccessException.
   */
  private lateinit var basemap: MapBasemap

  /**
   * Written by updateViews and directly by onOverlaysChanged, so a later refresh replaces what a
   * change handler stored.
   */
  private lateinit var overlays: Set<MapLayerGroup.MapOverlay>

  /**
   * Nearest ancestor fragment that implements MapSettingsListener, found in onAttach. While it is
   * null, choices are still stored and logged but not forwarded.
   */
  private var listener: MapSettingsListener? = null

  private lateinit var activityType: ActivityType

  // Set listeners for each Fragment. Added in onCreate: the view is destroyed before a sub-page's
  // back stack change is reported, so the listener lives until the fragment itself is destroyed.
  private val backStackListener = FragmentManager.OnBackStackChangedListener {
    val backstack = this@MapSettingsFragment.parentFragmentManager

    // Only the topmost fragment receives this fragment as its callback. Other fragment types,
    // including this page itself, are ignored.
    when (val fragment = backstack.fragments.last()) {
      is ActivityTypeFragment -> fragment.setCallback(this@MapSettingsFragment)
      is MapBasemapsFragment -> fragment.setOnBasemapSelectedListener(this@MapSettingsFragment)
      is MapOverlaysFragment -> fragment.setOverlaysChangeListener(this@MapSettingsFragment)
    }
  }

  /**
   * Current [EliteTier] of the user. Used to limit information that a user
   * can access based on their [EliteTier].
   */
  var eliteTier: EliteTier = EliteTier.None
    set(value) {
      field = value
      // The view refresh uses the new tier to pick the basemap and overlays. Before onViewCreated
      // it does nothing, and onViewCreated later applies the stored tier.
      updateViews()
    }

  var clearMapVisible = false
    /**
     * Sets whether the option to clear the map is visible to the user.
     */
    set(value) {
      field = value
      // The row is shown or hidden in updateViews, so a value set before the view exists takes
      // effect in onViewCreated.
      updateViews()
    }

  /**
   * Each change callback gets the value before the change and the value after it, so the host can
   * compare them. onClearMap takes no arguments because nothing is stored for it.
   */
  interface MapSettingsListener {
    fun onActivityChanged(previous: ActivityType, current: ActivityType)

    fun onBasemapChanged(previous: MapBasemap, current: MapBasemap)

    fun onOverlaysChanged(previous: Set<MapLayerGroup.MapOverlay>, current: Set<MapLayerGroup.MapOverlay>)

    fun onClearMap()
  }

  /**
   * Enumeration of types of options that can be chosen by the user.
   */
  private enum class SettingType {
    ACTIVITY,
    BASEMAP,
    CLEAR_MAP,
    OVERLAYS,
    UNITS
  }

  /**
   * Walks up the parent chain and keeps the first match. If no ancestor matches, the walk ends at
   * null and any earlier listener is left in place.
   */
  private fun findListener(fragment: Fragment?) {
    if (fragment == null) return
    if (fragment is MapSettingsListener) listener = fragment else findListener(fragment.parentFragment)
  }

  private fun updateViews() {
    // requireView would throw without a view, and the tier and visibility setters can run before
    // onViewCreated or after the view is destroyed.
    if (view == null) return

    // Update basemap and overlays
    basemap = MapBasemap.findAvailable(eliteTier, requireContext())
    // Both values are derived from the tier on every refresh.
    overlays = MapLayerGroup.getOverlaysForTier(eliteTier, requireContext()).toSet()

    // The same "fph_units" key with the default "system" is read again in onUnitSelected.
    val units = PreferenceManager.getDefaultSharedPreferences(this.requireContext())
      .getString("fph_units", "system")

    activityType = ActivityType.getSelected(requireContext())

    // Update option labels
    requireView().findViewById<TextView>(R.id.map_settings_button_clear_map).apply {
      (parent as View).visibility = if (clearMapVisible) View.VISIBLE else View.GONE
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_units).apply {
      // This is null when the stored string matches no DistanceUnit value, and getLabelResId then
      // receives null.
      val unit = DistanceUnit.values().firstOrNull { it.value == units }
      text = getString(DistanceUnit.getLabelResId(unit))
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_basemap).apply {
      text = getString(basemap.nameRes)
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_overlays).apply {
      // Overlays without a title are dropped. If none have a title, the add-overlay prompt is
      // shown even when overlays is not empty.
      val overlayNames = this@MapSettingsFragment.overlays.mapNotNull { it.titleResId }
      text = if (overlayNames.isNotEmpty()) {
        val separator = getString(R.string.formatter_place_separator)
        overlayNames.joinToString(separator) { requireContext().getString(it) }
      } else {
        getString(R.string.map_settings_add_overlay)
      }
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_activity).apply {
      // The !! throws NullPointerException if the selected activity type has no label resource.
      text = getString(activityType.labelRes!!)
    }

    // Update attribution
    requireView().findViewById<ChipGroup>(R.id.map_settings_attribution_chipgroup).apply {
      // Clearing first keeps repeated refreshes from piling duplicate chips into the group.
      removeAllViews()
      for (attribution in basemap.attribution) {
        val chip = Chip(requireContext())
        chip.setChipDrawable(
          ChipDrawable.createFromAttributes(requireContext(), null, 0, R.style.Widget_MyTheme_MapAttributionChip)
        )
        chip.text = attribution.text
        chip.setOnClickListener {
          Analytics.logButtonPressed("map-settings", "map-attribution")
          Intent(Intent.ACTION_VIEW).apply {
            // Each chip opens its own attribution URL in whatever app handles ACTION_VIEW.
            data = Uri.parse(attribution.url.toString())
            startActivity(this)
          }
        }
        addView(chip)
      }
    }
  }

  /**
   * The unit argument is not used. The chosen value is read back from "fph_units", so the dialog
   * must have saved it before calling this. The event is logged only when the stored value matches
   * a DistanceUnit.
   */
  override fun onUnitSelected(unit: DistanceUnit?) {
    updateViews()

    val units = PreferenceManager.getDefaultSharedPreferences(this.requireContext())
      .getString("fph_units", "system")

    // Log unit selection
    val chosenUnit = DistanceUnit.values().firstOrNull { it.value == units }
    chosenUnit?.let {
      Analytics.logEvent(
        AnalyticsEvent.MapSettingsUnitsChange,
        mapOf("item_id" to chosenUnit.value)
      )
      Analytics.updateUserProperties(requireContext())
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_map_settings, container, false)

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered on the parent manager because the sub-pages are pushed there. Removing it in
    // onDestroy keeps the pair balanced across view recreation.
    parentFragmentManager.addOnBackStackChangedListener(backStackListener)
  }

  override fun onDestroy() {
    parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()

    // Update only if tier has increased
    val purchaseManager = checkNotNull(PurchaseManager.instance) {
      "PurchaseManager must be initialized"
    }
    val tier = purchaseManager.eliteTier
    // The tier is only ever raised here. For example, with the current value above the purchase
    // manager's tier, the current value is kept.
    if (eliteTier < tier) {
      eliteTier = tier
    }

    // This refresh also covers the case where the tier did not change. When it did change, the
    // setter has already refreshed once.
    updateViews()

    // Log screen view event to analytics services
    Analytics.logScreenView("map-settings", MapSettingsFragment::class.java.simpleName)
  }

  /**
   * Every option row gets its own OptionClickListener tagged with its SettingType, and then the
   * first refresh fills in the labels.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    requireView().findViewById<TextView>(R.id.map_settings_button_clear_map).apply {
      setOnClickListener(OptionClickListener(SettingType.CLEAR_MAP, this@MapSettingsFragment))
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_units).apply {
      setOnClickListener(OptionClickListener(SettingType.UNITS, this@MapSettingsFragment))
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_activity).apply {
      setOnClickListener(OptionClickListener(SettingType.ACTIVITY, this@MapSettingsFragment))
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_basemap).apply {
      setOnClickListener(OptionClickListener(SettingType.BASEMAP, this@MapSettingsFragment))
    }
    requireView().findViewById<TextView>(R.id.map_settings_button_overlays).apply {
      setOnClickListener(OptionClickListener(SettingType.OVERLAYS, this@MapSettingsFragment))
    }

    updateViews()
  }

  override fun onBasemapChosen(basemap: MapBasemap) {
    // Captured before updateViews, which reassigns basemap from the tier.
    val previous = this.basemap

    // Update recent basemaps
    val context = requireContext()
    // Keeps at most three entries, with no duplicates and the chosen one last. For example,
    // [A,B,C] choosing B gives [A,C,B], and choosing D gives [B,C,D].
    val current = MapBasemap.recentBasemaps(context).filter {
      it.identifier != basemap.identifier
    }.takeLast(2) + listOf(basemap)
    // Stored as a JSON array of identifier keys, oldest first, under "fph_recent_basemaps".
    val encoded = JSONArray(current.map { it.identifier.key }).toString()
    PreferenceManager.getDefaultSharedPreferences(context).edit {
      putString("fph_recent_basemaps", encoded)
    }

    // Update views and tell listener
    updateViews()
    // The listener gets the chosen basemap, not the value that updateViews just recomputed.
    listener?.onBasemapChanged(previous, basemap)

    // Log basemap selection
    Analytics.logEvent(
      AnalyticsEvent.MapSettingsBasemapChange,
      mapOf("item_id" to basemap.identifier.key)
    )

    // Update user properties
    Analytics.updateUserProperties(requireContext())
  }

  override fun onOverlaysChanged(overlays: List<MapLayerGroup.MapOverlay>) {
    val previous = this.overlays
    val current = overlays.toSet()
    // updateViews reassigns overlays only while this page has a view, so the next change's previous is kept here.
    this.overlays = current

    // Store as label string set
    val context = requireContext()
    PreferenceManager.getDefaultSharedPreferences(context).edit {
      // Saved as a set of labels, so duplicates collapse and order is not kept.
      val serializedOverlays = overlays.map { it.label }.toSet()
      putStringSet("fph_map_overlays", serializedOverlays)
    }

    // Update views and tell listener
    updateViews()
    listener?.onOverlaysChanged(previous, current)

    // Log overlays selection
    val overlayLabels = current.map { it.label.replace("FPH_", "") }.sorted().joinToString(";")
    Analytics.logEvent(
      AnalyticsEvent.MapSettingsOverlayChange,
      mapOf("item_id" to overlayLabels)
    )

    // Update user properties
    Analytics.updateUserProperties(requireContext())
  }

  override fun onSelected(activity: ActivityType) {
    // Captured before saveSelected, because updateViews rereads activityType from
    // ActivityType.getSelected.
    val previous = this.activityType

    // Store selected activity
    val context = requireContext()
    ActivityType.saveSelected(activity, context)

    // User has changed selected activity, so update on this screen and
    // tell any listeners of the change
    updateViews()
    listener?.onActivityChanged(previous, activity)

    // Log activity selection
    Analytics.logEvent(
      AnalyticsEvent.MapSettingsActivityChange,
      mapOf("item_id" to activity.value)
    )

    // Update user properties
    Analytics.updateUserProperties(requireContext())

    // Navigate to previous fragment
    findNavController().popBackStack()
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // When this fragment is hosted directly by an activity, parentFragment is null and listener
    // stays null.
    findListener(parentFragment)
  }

  /**
   * Holds a reference to the page so the click can navigate through its controller and reach its
   * listener and tier.
   */
  private class OptionClickListener(
    private val type: SettingType,
    private val fragment: MapSettingsFragment
  ) : View.OnClickListener {

    override fun onClick(v: View) {
      when (type) {
        SettingType.ACTIVITY -> {
          Analytics.logButtonPressed("map-settings", "activity")
          // The activity page takes no arguments. The basemap and overlay pages below receive the
          // page's current elite tier.
          val destination = ActionOnlyNavDirections(
            R.id.action_mapSettingsFragment_to_activityTypeFragment
          )
          fragment.findNavController().navigate(destination)
        }
        SettingType.BASEMAP -> {
          Analytics.logButtonPressed("map-settings", "basemap")
          val destination = MapSettingsFragmentDirections.actionMapSettingsFragmentToMapBasemapsFragment(
            fragment.eliteTier
          )
          fragment.findNavController().navigate(destination)
        }
        SettingType.CLEAR_MAP -> {
          Analytics.logButtonPressed("map-settings", "clear-map")
          // Nothing is stored for this option. The request only goes to the listener, if there is
          // one.
          fragment.listener?.onClearMap()
        }
        SettingType.OVERLAYS -> {
          Analytics.logButtonPressed("map-settings", "overlays")
          val destination = MapSettingsFragmentDirections.actionMapSettingsFragmentToMapOverlaysFragment(
            fragment.eliteTier
          )
          fragment.findNavController().navigate(destination)
        }
        SettingType.UNITS -> {
          Analytics.logButtonPressed("map-settings", "units")

          // Show the Units Dialog Fragment
          UnitsDialogFragment().apply {
            // The callback is set here directly because showing a dialog does not add a back stack
            // entry, so backStackListener never sees it.
            setCallback(this@OptionClickListener.fragment)
            show(fragment.parentFragmentManager, "units")
          }
        }
      }
    }
  }
}
