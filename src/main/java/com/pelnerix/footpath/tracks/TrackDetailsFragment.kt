/*
 * Shows one recorded track on a Mapbox map, with a draggable bottom sheet of summary stats, a
 * horizontally scrollable stats graph and buttons for sharing, exporting, saving and editing.
 * onCreate parses the track JSON from the arguments into a TrackDetailsViewModel, and
 * onViewCreated wires the MapView lifecycle, sheet, tab bar, graph listeners and buttons before
 * bindModel fills the views and asks for a map style. When the style loads, onMapReady adds images
 * and layer groups, then updateMapLayers pushes the model's GeoJSON into the sources and computes
 * cameraPosition, which moveCamera uses. Scrolling the graph maps the scroll offset onto
 * graphPoints, shows an overlay with the values at that spot and places a callout on the map. The
 * model must exist before the view is created, and the map, cameraPosition, cameraInitialized,
 * touching, scrolling and trackSaved fields carry state between these callbacks.
 */
package com.pelnerix.footpath.tracks

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.DraggableBottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.applyLayerGroup
import com.pelnerix.footpath.api.binarySearch
import com.pelnerix.footpath.api.dpToPx
import com.pelnerix.footpath.api.getBitmap
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.removeLayerGroup
import com.pelnerix.footpath.api.toLatLng
import com.pelnerix.footpath.export.ExportDialogFragment
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.map_settings.MapSettingsDialogFragment
import com.pelnerix.footpath.map_settings.MapSettingsFragment
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.routes.SaveRouteFragment
import com.pelnerix.footpath.routes.SaveTrackDialogFragment
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.ui.BalloonCallout
import com.pelnerix.footpath.ui.TrackStatsGraphView
import com.pelnerix.footpath.ui.applyAllSystemInsets
import com.pelnerix.footpath.ui.doOnApplyWindowInsets
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.DurationFormatter
import com.pelnerix.footpath.utils.ElevationFormatter
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.IntentBroadcastReceiver
import com.pelnerix.footpath.utils.PaceFormatter
import com.pelnerix.footpath.utils.SpeedFormatter
import com.pelnerix.footpath.utils.UnitComponents
import com.pelnerix.footpath.utils.Verbosity
import com.pelnerix.footpath.utils.interpolatedValueAt
import com.pelnerix.footpath.utils.setLightNavigationBar
import com.pelnerix.footpath.utils.setLightStatusBar
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Displays information about, and offers operations on, a [Track].
 */
class TrackDetailsFragment : Fragment(R.layout.fragment_track_details),
    MapSettingsFragment.MapSettingsListener, PopupMenu.OnMenuItemClickListener,
    SaveRouteFragment.SaveRouteListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reference to the [MapboxMap] instance hidden inside the [MapView] held by [requireView].
     */
    private var mapboxMap: MapboxMap? = null

    /**
     * The [CameraPosition] that fits the current [Track] on the map.
     */
    private var cameraPosition: CameraPosition? = null

    /**
     * Whether the camera has been moved to the track or into a tracking mode yet.
     */
    private var cameraInitialized: Boolean = false

    /**
     * The bottom sheet that displays information about, and operations that can be performed on,
     * the current [Track].
     */
    private var bottomSheetBehavior: DraggableBottomSheetBehavior<TrackDetailsView>? = null

    /**
     * Callback that handles bottom sheet changes, fading the details card in and out as the sheet
     * slides.
     */
    private val bottomSheetCallback = object :
        BottomSheetBehavior.BottomSheetCallback() {
        // Only the details card inside the sheet fades; the sheet itself keeps full opacity. The
        // card reaches full opacity once the sheet is half expanded.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Synchronize opacity with expansion state
            this@TrackDetailsFragment.view?.findViewById<TrackDetailsView>(R.id.track_details_view)?.let {
                val halfExpandedRatio = 0.5f
                // Dividing by the ratio maps the first half of the slide onto the whole alpha
                // range, and min caps the rest at 1. Example: slideOffset 0.25 gives alpha 0.5,
                // while 0.5 and 0.9 both give 1.
                val alpha = min(1f, slideOffset / halfExpandedRatio)
                it.findViewById<MaterialCardView>(
                    R.id.track_details_card
                ).apply {
                    this.alpha = alpha
                }
            }
        }

        // The behavior calls this for every state it reports, including dragging and settling, not
        // only for final states.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            onSheetSettled(newState)
        }
    }


    /**
     * Runs on every sheet state change. Collapsing clears the tab selection so that no tab appears
     * checked while the sheet is down. Every change recomputes the map padding, because the detail
     * and actions cards take part in it only while the sheet is expanded.
     */
    internal fun onSheetSettled(newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            requireView().findViewById<BottomNavigationView>(R.id.track_details_tabs).let {
                // Passing false makes the tab group non-checkable and unchecks the item; see
                // selectTab.
                selectTab(it.selectedItemId, false)
            }
        }

        // Refreshes the sources and recomputes the camera padding for the new sheet position.
        updateMapLayers()
    }

    /**
     * Callback that handles camera movements started by the user, leaving the location tracking
     * mode when they happen.
     */
    internal fun onCameraMoveStarted(reason: Int) {
        // Only a move start whose reason code equals 1 drops the tracking mode. Any other reason
        // code leaves the camera mode as it is.
        if (reason == 1) {
            setLocationMode(CameraMode.NONE)
        }
    }

    /**
     * Callback that handles map clicks, leaving the location tracking mode when they happen.
     */
    internal fun onMapClick(position: LatLng): Boolean {
        // Returning true tells Mapbox the click was handled, so later click listeners are not
        // called. Before the map is ready the click is passed on.
        if (mapboxMap != null) {
            setLocationMode(CameraMode.NONE)
            return true
        } else {
            return false
        }
    }

    /**
     * Callback that handles map long clicks, leaving the location tracking mode when they happen.
     */
    internal fun onMapLongClick(position: LatLng): Boolean {
        // Tracking is left in the same way as for a plain click.
        if (mapboxMap != null) {
            setLocationMode(CameraMode.NONE)
        }
        // Always returns false, so other long-click listeners on the map still receive the event.
        return false
    }

    /**
     * Points of the stats graph, used to find the values under the scroll position.
     */
    private var graphPoints: List<PointF> = listOf()

    /**
     * Whether the scrollview is in a touching state.
     */
    private var touching: Boolean = false

    /**
     * Whether the scrollview is being scrolled.
     */
    internal var scrolling: Boolean = false

    /**
     * Callback that handles touches on the stats view, used to hide the overlay popup.
     */
    private fun onStatsTouch(event: MotionEvent) {
        // ACTION_DOWN marks the graph as touched. Lifting or cancelling the touch clears the mark
        // and tries to hide the overlay, which still does nothing while scrolling is true. Move
        // events are ignored.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> touching = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                hideGraphOverlay()
            }
        }
    }

    /**
     * Job launched while scrolling the stats graph that hides the graph overlay again.
     */
    private var updateJob: Job? = null

    /**
     * Drops the stored job without cancelling it. onStatsScroll cancels whatever job is stored
     * before it launches a new one, so once this runs, that earlier job can no longer be cancelled
     * from here.
     */
    internal fun clearUpdateJob() {
        updateJob = null
    }

    /**
     * Whether the edit dialog was opened to save the track rather than to edit its title.
     */
    private var trackSaved: Boolean = false

    /**
     * Marks the track as being saved and shows the dialog that names it.
     */
    internal fun markTrackChanged() {
        // Set before showing the dialog so onSaveRequested records a save rather than a title
        // edit.
        // It is reset after saving.
        trackSaved = true
        // showEditDialog registers this fragment as the listener, so the dialog's result arrives
        // in onSaveRequested while trackSaved is still true.
        showEditDialog()
    }

    /**
     * Handles the map show event, initializing it for presentation and adjusting the style and
     * camera to match the one needed by the current [Track].
     *
     * @param map A [MapboxMap] instance configured and ready for use.
     */
    private fun onMapReady(map: MapboxMap) {
        // Each style reload from updateMapStyle calls back here with the same MapboxMap instance.
        // The reference comparison is true only when a different instance arrives, which gates the
        // one-time listener registration below.
        val firstReady = mapboxMap !== map
        mapboxMap = map

        // Margins are passed as left, top, right, bottom, so the compass sits at the top right and
        // is offset by the two dimensions.
        map.uiSettings.setCompassMargins(
            0, resources.getDimensionPixelSize(R.dimen.map_compass_top_margin),
            resources.getDimensionPixelSize(R.dimen.map_compass_right_margin), 0
        )

        // The location component needs a loaded style, which is present once this callback runs.
        enableLocation()

        // Images have to be in the style before the layer groups that reference them by name.
        // updateMapLayers then fills the sources those groups created and computes cameraPosition
        // for moveCamera below.
        updateMapImages()
        updateMapLayers()

        // Rotation and tilt are turned off, so the map stays north-up and flat.
        map.uiSettings.setRotateGesturesEnabled(false)
        map.uiSettings.setTiltGesturesEnabled(false)

        // These listeners are added only for a new map instance. Re-adding them on every style
        // reload would deliver each click and camera event several times. Each listener holds this
        // fragment and forwards to it.
        if (firstReady) {
            map.addOnMapClickListener(TrackMapLongClickListener(this))
            map.addOnMapLongClickListener(TrackMapClickListener(this))
            map.addOnCameraMoveStartedListener(TrackMapCameraListener(this))
            map.addOnCameraIdleListener(TrackMapIdleListener(this))
        }

        // The camera snaps to the track only the first time. Once the user, a tracking mode or
        // moveCamera has set the camera, later style reloads leave it where it is.
        if (!cameraInitialized) {
            moveCamera(false)
        }
    }

    internal var selectedTabId: Int = -1
    companion object {
        const val defaultIndex: Int = 0
    }

    /**
     * Shows the settings fragment that allows users to adjust how the map renders.
     */
    internal fun showMapSettings() {
        // The dialog receives the elite tier of this track. Its callback, this fragment, receives
        // onBasemapChanged and onOverlaysChanged. An uninitialized PurchaseManager throws here.
        val settingsDialog = MapSettingsDialogFragment()
        val purchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        settingsDialog.eliteTier =
            purchaseManager.eliteTierForTrack(model.track)
        settingsDialog.callback = this
        settingsDialog.show(parentFragmentManager, "map_settings_container")
    }

    /**
     * Cycles the location camera through its tracking modes, returning to the track after the
     * last one.
     */
    internal fun onLocateClick() {
        // Does nothing until the map is ready.
        val map = mapboxMap ?: return

        // Recomputes padding first, so that tracking modes center the location inside the free map
        // area.
        updateMapLayers()

        // Make sure the location layer is activated
        if (map.locationComponent != null) {
            // enableLocation either activates the component or requests the permission. In the
            // second case the component stays inactive, and the cycling step below is skipped
            // until a later tap.
            if (!map.locationComponent.isLocationComponentActivated) {
                enableLocation()
            }
        } else {
            enableLocation()
        }

        // Move to next state
        if (map.locationComponent != null && map.locationComponent.isLocationComponentActivated) {
            // Each tap advances the mode: NONE or any other mode goes to TRACKING_GPS_NORTH, then
            // TRACKING_COMPASS, then back to NONE. Example: starting from NONE, three taps give
            // north-up tracking, then compass tracking, then a return to the track.
            val cameraMode = when (map.locationComponent.cameraMode) {
                CameraMode.TRACKING_COMPASS -> CameraMode.NONE
                CameraMode.TRACKING_GPS_NORTH -> CameraMode.TRACKING_COMPASS
                else -> CameraMode.TRACKING_GPS_NORTH
            }

            // Leaving the tracking modes moves the camera back to the track.
            if (cameraMode == CameraMode.NONE) {
                // moveCamera sets NONE itself, clears the keep-screen-on flag and animates back to
                // the fitted track position.
                moveCamera(true)
            } else {
                setLocationMode(cameraMode)
            }
        }
    }

    /**
     * Assigned in onCreate from the "track" argument, or later through the track setter. If the
     * argument is missing or the JSON does not parse, onCreate returns early and any later access
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var model: TrackDetailsViewModel

    /**
     * Hides the overlay shown while scrolling the stats graph, unless the graph is still being
     * touched or scrolled.
     */
    internal fun hideGraphOverlay() {
        // Undoes what onStatsScroll shows. It acts only when the finger is up and no scroll is in
        // progress, so a touch release during a fling does not hide the overlay early.
        if (!touching && !scrolling) {
            requireView().findViewById<View>(R.id.graph_selection_line).visibility = View.GONE
            requireView().findViewById<BalloonCallout>(R.id.track_details_elevation_callout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.track_details_overlay_stats_container).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.track_details_summary_container).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.track_details_stats_container).visibility =
                View.VISIBLE
            requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)
                .setShowPaceLine(false)
            // For pace profiles, the slope lines go off and the split labels return only for the
            // Elite tier, which mirrors what onStatsScroll switches while scrolling.
            if (track.activity.profile.pace) {
                requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)
                    .setShowSlopeLines(false)
                val purchaseManager = PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized")
                requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)
                    .setShowSplitLabels(purchaseManager.eliteTierForTrack(track) >= EliteTier.Elite)
            }
            // The setters above only change flags, so the graph is redrawn explicitly.
            requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view).invalidate()
        }
    }

    /**
     * Adds the images and layers used for the track to the map style.
     */
    private fun updateMapImages() {
        // Returns without effect while the fragment is detached or before a style is loaded.
        // onMapReady calls it again once the style exists.
        if (context == null) return
        val mapboxMap = mapboxMap ?: return
        val style = mapboxMap.style ?: return

        // Each drawable is registered in the style under the name paired with it. Layers refer to
        // these names, so a name changed here must also change in the layer definitions.
        val images = listOf(
            R.drawable.ic_map_arrow_gray to "fph-arrow-gray",
            R.drawable.ic_map_arrow_white to "fph-arrow-white",
            R.drawable.ic_mapmarker_black to "fph-mile-marker-black",
            R.drawable.ic_mapmarker_magenta to "fph-mile-marker-magenta",
            R.drawable.ic_mapmarker_cyan to "fph-mile-marker-cyan",
            R.drawable.ic_mapmarker_red to "fph-mile-marker-red",
            R.drawable.ic_mapmarker_orange to "fph-mile-marker-orange",
            R.drawable.ic_mapmarker_yellow to "fph-mile-marker-yellow",
            R.drawable.ic_mapmarker_green to "fph-mile-marker-green",
            R.drawable.ic_mapmarker_blue to "fph-mile-marker-blue",
            R.drawable.ic_mapmarker_purple to "fph-mile-marker-purple",
            R.drawable.ic_mapmarker_turnaround to "fph-marker-turnaround"
        )

        for ((icon, name) in images) {
            val backingBitmap = requireContext().getDrawable(icon)!!
            // The two arrow images are rendered at scale 1 and every marker at scale 2, and that
            // value is passed on to getBitmap.
            val scale: Int = if (name == "fph-arrow-gray" || name == "fph-arrow-white") {
                1
            } else {
                2
            }
            // The !! operators throw if a drawable cannot be loaded or getBitmap returns null. The
            // final false registers the image as a plain bitmap, not an SDF image.
            style.addImage(name, backingBitmap.getBitmap(scale)!!, false)
        }

        // Adds the track line in route blue, blue mile markers, the end markers and exactly one
        // contour set. Metric units get meters, and every other unit setting gets feet.
        MapLayerGroup.apply {
            style.applyLayerGroup(createTracks(requireContext().getColor(R.color.colorRouteBlue)))
            style.applyLayerGroup(createMileMarkers("blue"))
            style.applyLayerGroup(createEndMarkers())
            if (DistanceUnit.getCurrentUnits(requireContext()) == DistanceUnit.METRIC) {
                style.applyLayerGroup(createContoursMeters())
            } else {
                style.applyLayerGroup(createContoursFeet())
            }
        }

        val purchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        val eliteTier = purchaseManager.eliteTierForTrack(model.track)
        // Only overlays allowed for the track's tier are added. createForOverlay can return null,
        // and such overlays are skipped.
        MapLayerGroup.getOverlaysForTier(eliteTier, requireContext()).forEach { overlay ->
            MapLayerGroup.createForOverlay(overlay)?.let {
                style.applyLayerGroup(it)
            }
        }

        val contourPurchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        val contourTier = contourPurchaseManager.eliteTierForTrack(model.track)
        // This group is built only to read its eliteTier of Legacy for the comparison below. It is
        // never applied to the style.
        val contoursFeet = MapLayerGroup(
            MapLayerGroup.MapOverlay.ContoursFeet, emptyList(), emptyList()
        ).apply {
            visibleLayers = listOf("contour-line-ft", "contour-label-ft", "mountain-peak-label-ft")
            hiddenLayers = listOf("contour-line-m", "contour-label-m", "mountain-peak-label-m")
            this.eliteTier = EliteTier.Legacy
            previewImage = R.drawable.map_contours_feet
        }
        // The contour-label layer is shown when the track's tier is at least Legacy and hidden
        // otherwise. If the style has no layer of that name, the cast yields null and nothing
        // changes.
        val atLeast = contourTier >= contoursFeet.eliteTier
        (style.getLayer("contour-label") as SymbolLayer?)?.setProperties(
            visibility(
                if (atLeast) Property.VISIBLE else Property.NONE
            )
        )
    }

    /**
     * Sets up the location layer on the map, or asks for the location permission.
     */
    @SuppressWarnings("MissingPermission")
    private fun enableLocation() {
        // Same guards as updateMapImages. Before the style loads, the location component cannot be
        // activated.
        if (context == null) return
        val mapboxMap = mapboxMap ?: return
        val style = mapboxMap.style ?: return

        // Only the fine location permission is checked. Coarse access alone still leads to the
        // permission request below.
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The pulse option draws an animated ring around the location puck.
            val options = LocationComponentOptions.builder(requireContext())
                .pulseEnabled(true).build()

            val locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(
                    requireContext(), style
                )
                    .locationComponentOptions(options).build()

            // Activation resets the camera mode to NONE, so enabling location never starts
            // tracking by itself. onLocateClick sets a tracking mode afterwards. The compass
            // render mode shows the device heading on the puck.
            mapboxMap.locationComponent.apply {
                activateLocationComponent(locationComponentActivationOptions)
                isLocationComponentEnabled = true
                cameraMode = CameraMode.NONE
                renderMode = RenderMode.COMPASS
            }
        } else {
            // The request code 382 is matched in onRequestPermissionsResult. Both permissions are
            // requested together, with fine location first.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 382)
        }
    }

    /**
     * Callback handler for permission requests. For this fragment, this only applies to location
     * ones as the user tries to follow their progression on the map.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the first result is checked, which is fine location because of the order in the
            // request. On denial nothing happens, and the next enableLocation call asks again.
            382 -> if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                enableLocation()
            }
        }
    }

    /**
     * Exports the current track.
     */
    internal fun exportRoute() {
        // The dialog receives the model's track directly and is shown under the tag "export".
        ExportDialogFragment().also {
            it.track = model.track
            it.show(parentFragmentManager, "export")
        }
    }

    /**
     * Updates the map style when the model or app settings are changed. If a change is not needed,
     * the map will not be reloaded.
     */
    private fun updateMapStyle() {
        // Chooses the basemap allowed for the track's tier, and sets the status and navigation bar
        // icons for light or dark map colors.
        val purchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        val eliteTier = purchaseManager.eliteTierForTrack(model.track)
        val newBasemap = MapBasemap.findAvailable(eliteTier, requireContext())

        activity?.setLightStatusBar(!newBasemap.darkTheme)
        activity?.setLightNavigationBar(!newBasemap.darkTheme)

        // This is null before the map or its style exists, so the first call always loads a style.
        val currentUrl: String? = mapboxMap?.style?.uri

        // When the URL matches the loaded style, nothing reloads and onMapReady is not called
        // again. Example: reopening settings without changing the basemap leaves the map
        // untouched.
        if (currentUrl != newBasemap.url) {
            Timber.d("Reloading map style ${newBasemap.url}")
            requireView().findViewById<MapView>(R.id.track_detail_map).let {
                // The map is fetched asynchronously. onMapReady runs only after the new style has
                // finished loading, so every image and layer is added again to the fresh style.
                it.getMapAsync { map ->
                    map.setStyle(newBasemap.url) {
                        onMapReady(map)
                    }
                }
            }
        }
    }

    /**
     * Checks or unchecks a tab, making its group checkable only while it is checked.
     *
     * @param itemId Identifier for the item to check or uncheck.
     * @param checked Whether the item will be checked.
     */
    private fun selectTab(itemId: Int, checked: Boolean) {
        // Checking makes the item's group exclusively checkable, the final true argument, and
        // checks the item. Unchecking makes the whole group non-checkable, so the tab bar shows no
        // selection at all.
        val item = requireView().findViewById<BottomNavigationView>(
            R.id.track_details_tabs
        ).menu.findItem(itemId)

        requireView().findViewById<BottomNavigationView>(
            R.id.track_details_tabs
        ).menu.setGroupCheckable(item.groupId, checked, true)
        item.isChecked = checked
    }

    /**
     * Changes the camera mode of the location component and keeps the screen on while the camera
     * follows the location.
     */
    private fun setLocationMode(@CameraMode.Mode state: Int) {
        // The camera mode changes only when the location component is active and the mode differs.
        // Entering any tracking mode keeps the screen on and marks the camera as initialized, so a
        // style reload does not snap back to the track. NONE clears the flag. Without a map,
        // nothing happens, including no clearing of the flag.
        if (mapboxMap != null) {
            if (mapboxMap!!.locationComponent != null) {
                if (mapboxMap!!.locationComponent.isLocationComponentActivated) {
                    if (mapboxMap!!.locationComponent.cameraMode != state) {
                        mapboxMap!!.locationComponent.cameraMode = state
                    }
                }
            }

            if (state == CameraMode.NONE) {
                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                cameraInitialized = true
            }
        }
    }

    /**
     * Registers for updates from the view model and shows the track loaded into it.
     */
    private fun bindModel() {
        // Both observers ignore the emitted value and redraw every stat from the model. They are
        // tied to viewLifecycleOwner, so they stop with the view.
        this@TrackDetailsFragment.model.currentPlace.observe(viewLifecycleOwner) { place ->
            updateStatsViews()
        }

        this@TrackDetailsFragment.model.summaries.observe(viewLifecycleOwner) { splits ->
            updateStatsViews()
        }

        // Cleared so that the next onMapReady snaps the camera to this track, even after another
        // track was shown.
        cameraInitialized = false

        // Resets the sheet to expanded details with the details tab checked, and scrolls the graph
        // back to its start.
        updateStatsViews()
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        requireView().findViewById<TrackDetailsView>(R.id.track_details_view)?.mode = TrackDetailsView.TrackDetailsMode.DETAILS

        selectTab(R.id.track_detail_tabs_details, true)
        requireView().findViewById<HorizontalScrollView>(R.id.track_stats_graph_scroll_view).scrollTo(0, 0)

        // On the first bind there is no map yet, so updateMapLayers and moveCamera return at once.
        // The camera is then placed by onMapReady after the style loads. When the track changes
        // later, the camera animates to the new bounds.
        updateMapStyle()
        updateMapLayers()
        moveCamera(true)
    }

    /**
     * Shows a dialog allowing for users to title their tracks and choose their activity before
     * saving them.
     */
    internal fun showEditDialog() {
        // The dialog starts from the track's current title and activity. onlyTitle is false, so
        // the activity choice is offered as well.
        val title: String? = model.track.title
        val subtitle: String? = model.track.title
        val activityType: ActivityType = model.track.activity
        val editDialog: SaveTrackDialogFragment =
            SaveTrackDialogFragment().also {
                it.title = title
                it.subtitle = subtitle
                it.selectedActivity = activityType
                it.onlyTitle = false
                // The dialog reports back through onSaveRequested or onDeleteRequested on this
                // fragment.
                it.setListener(this@TrackDetailsFragment)
            }

        editDialog.show(parentFragmentManager, "edit_track_dialog")
    }

    /**
     * Handles user clicks from the share menu, dispatching them to the appropriate track action.
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // Items other than the two known actions return false, which lets other handlers process
        // them.
        when (menuItem?.itemId) {
            R.id.action_route_details_share_url -> {
                Analytics.logButtonPressed("track-details", "share-menu.url")
                // A track that is not saved has no shareable URL. The attempt is only logged to
                // analytics, and no share sheet opens.
                if (!track.isSaved) {
                    Analytics.logEventWithMessage(
                        Analytics.AnalyticsEvent.ShareUrl, "track not saved",
                        mapOf("content_type" to "track")
                    )
                } else {
                    // The string resource holds a format placeholder that receives the track's
                    // uuid.
                    val url = getString(R.string.share_track_url).format(track.uuid)
                    val subject = getString(R.string.share_track_chooser_subject)
                    val itemId = track.uuid
                    val chooserTitle = getString(R.string.share_track_chooser_title)
                    val activity = requireActivity()
                    val intent = ShareCompat.IntentBuilder.from(activity)
                        .setType("text/plain")
                        .setSubject(subject)
                        .setText(url)
                        .intent
                    // These extras travel in the IntentSender from
                    // IntentBroadcastReceiver.createResultSender. When the user picks a share
                    // target in the chooser, the broadcast carries the item id, share type and
                    // content type.
                    val extras = Bundle()
                    extras.putString("footpath.item_id", itemId)
                    extras.putString("footpath.share_type", "url")
                    extras.putString("footpath.content_type", "track")
                    startActivity(
                        Intent.createChooser(
                            intent, chooserTitle,
                            IntentBroadcastReceiver.createResultSender(activity, extras)
                        )
                    )
                }
            }
            // Logs the tap and opens the export dialog.
            R.id.action_route_details_export -> {
                Analytics.logButtonPressed("track-details", "share-menu.export")
                exportRoute()
            }
            else -> return false
        }
        // Both handled branches fall through to here and mark the click as consumed.
        return true
    }

    /**
     * Copies the model's GeoJSON into the track, mile marker and end marker sources, and lets the
     * model adjust the style. It then computes the camera that fits every track line between the
     * share button at the top and the highest visible bottom element. Without a loaded style it
     * does nothing, so cameraPosition stays unset.
     */
    internal fun updateMapLayers() {
        val mapboxMap = mapboxMap ?: return
        val style = mapboxMap.style ?: return

        val purchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        val eliteTier = purchaseManager.eliteTierForTrack(model.track)
        val contoursFeet = MapLayerGroup(
            MapLayerGroup.MapOverlay.ContoursFeet, emptyList(), emptyList()
        ).apply {
            visibleLayers = listOf("contour-line-ft", "contour-label-ft", "mountain-peak-label-ft")
            hiddenLayers = listOf("contour-line-m", "contour-label-m", "mountain-peak-label-m")
            this.eliteTier = EliteTier.Legacy
            previewImage = R.drawable.map_contours_feet
        }
        if (eliteTier >= contoursFeet.eliteTier) {
        }

        if (requireView().findViewById<ConstraintLayout>(R.id.track_details_detail_card).visibility == View.VISIBLE) {
            if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            }
        }

        (style.getSource(MapLayerGroup.MapOverlay.Tracks.label) as GeoJsonSource?)
            ?.setGeoJson(model.segmentLines)

        (style.getSource(MapLayerGroup.MapOverlay.MileMarkers.label) as GeoJsonSource?)
            ?.setGeoJson(model.elevationFeatures)

        (style.getSource(MapLayerGroup.MapOverlay.EndMarkers.label) as GeoJsonSource?)
            ?.setGeoJson(model.previewFeatures)

        // Runs after the sources are filled, so the model adjusts a style that already holds this
        // track's data.
        model.updateStyle(style)

        // Adjust the camera position to fit the track bounds
        val lines = model.segmentLines.features()!!.mapNotNull {
            it.geometry() as? LineString
        }
        val trackBounds = MultiLineString.fromLineStrings(lines)

        // 50 dp of margin on every side. Example: at a density of 3 this is 150 px.
        val padding = dpToPx(50f, resources).toInt()

        // Each rectangle is in window coordinates, so these measurements can be compared with each
        // other. A view that is not on screen can leave its rect at zero, and the filter below
        // drops such values.
        val shareRect = Rect()
        requireView().findViewById<FloatingActionButton>(R.id.track_details_share_button)
            .getGlobalVisibleRect(shareRect)

        val detailRect = Rect()
        requireView().findViewById<ConstraintLayout>(R.id.track_details_detail_card)
            .getGlobalVisibleRect(detailRect)

        val actionsRect = Rect()
        requireView().findViewById<LinearLayout>(R.id.track_details_actions_card)
            .getGlobalVisibleRect(actionsRect)

        val tabsRect = Rect()
        requireView().findViewById<BottomNavigationView>(R.id.track_details_tabs)
            .getGlobalVisibleRect(tabsRect)

        val viewRect = Rect()
        requireView().getGlobalVisibleRect(viewRect)

        // While the sheet is not expanded, the detail and actions cards are moved to the view's
        // bottom edge, so they do not push the track upward.
        if (bottomSheetBehavior?.state != BottomSheetBehavior.STATE_EXPANDED) {
            detailRect.top = viewRect.bottom
            detailRect.bottom = viewRect.bottom
            actionsRect.top = viewRect.bottom
            actionsRect.bottom = viewRect.bottom
        }

        // The highest top edge among the tabs and cards wins. Example: tabs at 1850 and an
        // expanded detail card at 1200 give 1200. The !! throws only if every top is zero.
        val bottomInset = listOf(tabsRect.top, detailRect.top, actionsRect.top).filter {
            it != 0
        }.minOrNull()!!

        // Padding is ordered left, top, right, bottom. Example: view 0 to 2000, share button
        // bottom 300, bottomInset 1200 and padding 150 give a top of 450 and a bottom of 2000 -
        // 1200 + 150 = 950.
        val padWithButtons = intArrayOf(
            padding, (shareRect.bottom - viewRect.top) + padding,
            padding,
            (viewRect.height() - (bottomInset - viewRect.top)) + padding
        )

        // The two zeros are bearing and tilt, so the fitted camera is north-up and flat, matching
        // the disabled gestures. moveCamera reads this value later.
        cameraPosition =
            mapboxMap.getCameraForGeometry(
                trackBounds,
                padWithButtons,
                0.0, 0.0
            )

        // Applying the same padding to the map keeps later camera moves, such as location
        // tracking, centered in the uncovered area.
        mapboxMap.setPadding(
            padWithButtons[0], padWithButtons[1], padWithButtons[2], padWithButtons[3]
        )
    }

    /**
     * Fills the summary texts and the four stat rows from the model. A row stays hidden when the
     * track lacks that kind of data. The graph is then configured, and graphPoints is rebuilt for
     * onStatsScroll. It runs on every model update, on resume and when the unit preference
     * changes.
     */
    private fun updateStatsViews() {
        val elevationColor = requireContext().getColor(R.color.colorTrackStatsElevation)
        val speedColor = requireContext().getColor(R.color.colorTrackStatsSpeed)
        val heartrateColor = requireContext().getColor(R.color.colorTrackStatsHeartrate)
        val cadenceColor = requireContext().getColor(R.color.colorTrackStatsCadence)

        // Update stats views
        requireView().findViewById<TextView>(R.id.track_details_distance).text =
            model.distanceText
        requireView().findViewById<TextView>(R.id.track_details_duration).text =
            model.durationText
        requireView().findViewById<TextView>(R.id.track_details_title).text =
            model.name
        requireView().findViewById<TextView>(R.id.track_details_location).text =
            model.place
        requireView().findViewById<TextView>(R.id.track_details_date).text =
            model.formattedDate

        // Each row's icon and tint are set on both the summary row and its overlay twin, so
        // scrolling the graph swaps between rows that look the same.
        requireView().findViewById<LinearLayout>(R.id.track_details_stats_1_container).visibility =
            if (model.hasElevation) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().findViewById<TextView>(R.id.track_details_stats_1_value).text =
            model.elevationValue
        requireView().findViewById<TextView>(R.id.track_details_stats_1_units).text =
            model.elevationUnits
        requireView().findViewById<ImageView>(R.id.track_details_stats_1_icon).setImageResource(
            R.drawable.ic_elevation)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_1_icon).setImageResource(
            R.drawable.ic_elevation)
        requireView().findViewById<ImageView>(R.id.track_details_stats_1_icon).setColorFilter(elevationColor)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_1_icon).setColorFilter(elevationColor)

        requireView().findViewById<LinearLayout>(R.id.track_details_stats_2_container).visibility =
            if (model.hasSpeed) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().findViewById<TextView>(R.id.track_details_stats_2_value).text =
            model.speedValue
        requireView().findViewById<TextView>(R.id.track_details_stats_2_units).text =
            model.speedUnits
        requireView().findViewById<ImageView>(R.id.track_details_stats_2_icon).setImageResource(
            R.drawable.ic_stats_speed)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_2_icon).setImageResource(
            R.drawable.ic_stats_speed)
        requireView().findViewById<ImageView>(R.id.track_details_stats_2_icon).setColorFilter(speedColor)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_2_icon).setColorFilter(speedColor)

        requireView().findViewById<LinearLayout>(R.id.track_details_stats_3_container).visibility =
            if (model.hasHeartRate) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().findViewById<TextView>(R.id.track_details_stats_3_value).text =
            model.heartRateValue
        requireView().findViewById<TextView>(R.id.track_details_stats_3_units).text =
            model.context.getString(R.string.trackDetails_stats_heartrate_units)
        requireView().findViewById<ImageView>(R.id.track_details_stats_3_icon).setImageResource(
            R.drawable.ic_stats_heartrate)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_3_icon).setImageResource(
            R.drawable.ic_stats_heartrate)
        requireView().findViewById<ImageView>(R.id.track_details_stats_3_icon).setColorFilter(heartrateColor)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_3_icon).setColorFilter(heartrateColor)

        requireView().findViewById<LinearLayout>(R.id.track_details_stats_4_container).visibility =
            if (model.hasCadence) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().findViewById<TextView>(R.id.track_details_stats_4_value).text =
            model.cadenceValue
        requireView().findViewById<TextView>(R.id.track_details_stats_4_units).text =
            model.context.getString(R.string.trackDetails_stats_cadence_units)
        requireView().findViewById<ImageView>(R.id.track_details_stats_4_icon).setImageResource(
            R.drawable.ic_stats_cadence)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_4_icon).setImageResource(
            R.drawable.ic_stats_cadence)
        requireView().findViewById<ImageView>(R.id.track_details_stats_4_icon).setColorFilter(cadenceColor)
        requireView().findViewById<ImageView>(R.id.track_details_overlay_stats_4_icon).setColorFilter(cadenceColor)

        requireView().findViewById<Button>(R.id.track_details_save_button).apply {
            // The save button stays visible until the track is marked saved, which onSaveRequested
            // does for a track save.
            visibility = if (!track.isSaved) {
                View.VISIBLE
            } else {
                View.GONE
            }
            isSelected = true
        }

        val purchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        val tier = purchaseManager.eliteTierForTrack(model.track)
        // Below the Legacy tier, export, 3D map and edit show the elite badge icon. At Legacy or
        // above their icons are removed.
        if (tier < EliteTier.Legacy) {
            requireView().findViewById<MaterialButton>(R.id.track_details_export_button)
                .setIconResource(R.drawable.ic_elite_badge)
            requireView().findViewById<MaterialButton>(R.id.track_details_3d_map_button)
                .setIconResource(R.drawable.ic_elite_badge)
            requireView().findViewById<MaterialButton>(R.id.track_details_edit_button)
                .setIconResource(R.drawable.ic_elite_badge)
        } else {
            requireView().findViewById<MaterialButton>(R.id.track_details_export_button)
                .icon = null
            requireView().findViewById<MaterialButton>(R.id.track_details_3d_map_button)
                .icon = null
            requireView().findViewById<MaterialButton>(R.id.track_details_edit_button)
                .icon = null
        }

        // Update the graph view
        val graphPurchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        // Elite tracks get slope lines, elevation bars and split labels. The pace line always
        // starts off and is switched on only while scrolling.
        val eliteTier = graphPurchaseManager.eliteTierForTrack(track) >= EliteTier.Elite
        with(requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)) {
            setShowSlopeLines(eliteTier)
            setShowElevationBars(eliteTier)
            setShowPaceLine(false)
            setShowSplitLabels(eliteTier)
            setTrack(track)
        }

        // Summaries are generated on demand, so the loop below has segments to read when the track
        // has enough data.
        if (track.segmentSummaries.isEmpty()) {
            track.generateStats()
        }

        val start_x_values = java.util.ArrayList<PointF>()
        val elapsed_x_values = java.util.ArrayList<PointF>()
        val graph_y_values = java.util.ArrayList<PointF>()
        if (track.segmentSummaries.isNotEmpty()) {
            var startDistance = 0F
            var totalElevation = 0F

            track.segmentSummaries.forEach {
                var top = PointF()
                val filteredPoints = java.util.ArrayList<PointF>()

                for (point in it.distances) {
                    val vertical: Float = point.y - top.y
                    val grade: Float = vertical / (point.x - top.x)
                    if (vertical > 10 || grade < 0.01) {
                        filteredPoints.add(PointF(point.x, grade))
                        top = point
                    }
                }

                start_x_values.addAll(it.elevations.map {
                    PointF(it.x + startDistance, it.y)
                })

                elapsed_x_values.addAll(filteredPoints.map {
                    PointF(it.x + startDistance, it.y)
                })

                // Each summary's distance points are shifted so the segments join into one series.
                // The x value is offset by the summed durations of earlier segments, and the y
                // value by the summed final values of earlier segments. Example: a first segment
                // with duration 600 that ends at y 1500 turns a second-segment point (100, 200)
                // into (700, 1700).
                graph_y_values.addAll(it.distances.map {
                    PointF(it.x + startDistance, it.y + totalElevation)
                })

                totalElevation += it.distances.lastOrNull()?.y ?: 0F
                startDistance += it.duration.toFloat()
            }
        }

        // The track's distance over moving time is preferred when it is positive and finite.
        // Otherwise distance over total time is used. Example: 5000 over 1800 gives about 2.78. A
        // zero moving time makes that division infinite or NaN, so the overall average is kept.
        val averageSpeed = track.stats.distance / track.stats.duration
        var desiredSpeed = averageSpeed
        (track.stats.distance / track.stats.movingDuration).let {
            val speed = it
            if (speed > 0 && speed.isFinite()) {
                desiredSpeed = speed
            }
        }

        // Posting defers the layout step until the scroll view has been laid out. The speed is
        // rounded to an int and passed inside an IntRef, with 0 when it is not finite. Example:
        // 2.78 gives 3.
        requireView().findViewById<HorizontalScrollView>(R.id.track_stats_graph_scroll_view)
            .post(TrackStatsGraphLayoutRunnable(this, Ref.IntRef().also { it.element = if (desiredSpeed.isFinite()) desiredSpeed.roundToInt() else 0 }))

        // Only this series is read back by onStatsScroll.
        graphPoints = graph_y_values
    }

    /**
     * Assigning a track builds a new view model and rebinds every view and the map. bindModel
     * needs the view, so this may only be set after onViewCreated.
     */
    var track: Track
        get() = model.track
        set(value) {
            model = TrackDetailsViewModel(value, requireActivity().application)
            bindModel()
        }

    /**
     * Moves the map's camera to the track position, using either an animation or snapping
     * immediately.
     */
    private fun moveCamera(animated: Boolean) {
        // Does nothing until both the map and a fitted position exist. onMapReady retries once
        // updateMapLayers has computed the position.
        val map: MapboxMap = mapboxMap ?: return
        val position = cameraPosition ?: return

        // Leaving tracking first keeps the location component from pulling the camera away again,
        // and it clears the keep-screen-on flag.
        setLocationMode(CameraMode.NONE)
        if (animated) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        } else {
            map.cameraPosition = position
        }
        cameraInitialized = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The entry under the support library's fragment state key is cleared before super reads
        // the bundle, so no saved child fragments are restored with this fragment.
        savedInstanceState?.putSerializable("android:support:fragments", null)
        super.onCreate(savedInstanceState)

        // With no "track" argument, or JSON that does not parse, the model stays unset.
        val trackJson = arguments?.getString("track") ?: return
        val track = Track.jsonAdapter.fromJson(trackJson) ?: return
        model = TrackDetailsViewModel(track, requireActivity().application)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Paired with the registration in onViewCreated, so unit changes stop reaching a destroyed
        // view.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)

        // Clears the keep-screen-on flag when tracking was active and the map exists.
        setLocationMode(CameraMode.NONE)

        // The MapView expects each host lifecycle step to be forwarded to it, here and in the
        // overrides below.
        requireView().findViewById<MapView>(R.id.track_detail_map)?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.track_detail_map).onPause()
    }

    override fun onResume() {
        super.onResume()

        (activity as? MainActivity)?.setOverlaySafeArea(
            requireView().findViewById<View>(R.id.tracker_overlay_safe_area)
        )

        Analytics.logScreenView("track-details", "TrackDetailsFragment")

        // Refreshes stats that may have changed while the fragment was paused, such as units or
        // purchase tier.
        updateStatsViews()

        requireView().findViewById<MapView>(R.id.track_detail_map).onResume()
        // Style checks run only once a map exists. Before that, bindModel's style request is still
        // pending.
        mapboxMap?.let {
            updateMapStyle()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view can be gone by now, so every step uses safe calls and nothing is saved when
        // there is no view.
        view?.findViewById<MapView>(R.id.track_detail_map)?.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.track_detail_map).onStart()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.track_detail_map).onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.track_detail_map).onLowMemory()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The safe area takes all system insets, and the tab bar is padded at the bottom by
        // BottomInsetsPadder.
        requireView().findViewById<View>(R.id.safe_area).applyAllSystemInsets()
        requireView().findViewById<BottomNavigationView>(R.id.track_details_tabs)
            .doOnApplyWindowInsets(BottomInsetsPadder)

        // onCreate must reach the MapView before any other MapView lifecycle call, so it runs
        // first.
        requireView().findViewById<MapView>(R.id.track_detail_map)
            .onCreate(savedInstanceState)

        // Listening for preference changes (e.g. units)
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(this)

        // The cast throws if the layout attaches a plain BottomSheetBehavior. bottomSheetBehavior
        // has to be set before bindModel changes the sheet state.
        val behavior = BottomSheetBehavior.from(
            requireView().findViewById<TrackDetailsView>(R.id.track_details_view)
        ) as DraggableBottomSheetBehavior<TrackDetailsView>
        behavior.addBottomSheetCallback(bottomSheetCallback)
        bottomSheetBehavior = behavior

        // Only the horizontal offsets are passed on to onStatsScroll.
        requireView().findViewById<HorizontalScrollView>(R.id.track_stats_graph_scroll_view)
            .setOnScrollChangeListener { view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                onStatsScroll(scrollX, oldScrollX)
            }
        // Returning false leaves the event to the scroll view, so scrolling still works while
        // touching is tracked.
        requireView().findViewById<HorizontalScrollView>(R.id.track_stats_graph_scroll_view).setOnTouchListener { v: View, event: MotionEvent ->
            onStatsTouch(event)
            return@setOnTouchListener false
        }

        // Reselecting a tab toggles the bottom sheet
        requireView().findViewById<BottomNavigationView>(R.id.track_details_tabs)
            .setOnNavigationItemReselectedListener { item ->
                Analytics.logButtonPressed("track-details", "tab-bar-reselected-${item.order}")

                // Reselecting toggles the sheet. A collapsed sheet expands and shows actions for
                // the more tab or details for any other tab. An expanded sheet collapses and its
                // tab becomes unchecked.
                val expand = bottomSheetBehavior?.state != BottomSheetBehavior.STATE_EXPANDED

                if (expand) {
                    requireView().findViewById<TrackDetailsView>(R.id.track_details_view).mode =
                        if (item.itemId == R.id.track_detail_tabs_more) {
                            TrackDetailsView.TrackDetailsMode.ACTIONS
                        } else {
                            TrackDetailsView.TrackDetailsMode.DETAILS
                        }
                }

                selectTab(item.itemId, expand)
                bottomSheetBehavior?.apply {
                    state =
                        if (this.state == BottomSheetBehavior.STATE_EXPANDED) BottomSheetBehavior.STATE_COLLAPSED
                        else BottomSheetBehavior.STATE_EXPANDED
                }

                // The sheet may still be animating here. onSheetSettled runs again on every state
                // change and recomputes the layers.
                updateMapLayers()
            }

        // Selecting a tab shows its content and expands the bottom sheet
        requireView().findViewById<BottomNavigationView>(R.id.track_details_tabs)
            .setOnNavigationItemSelectedListener { item ->
                Analytics.logButtonPressed("track-details", "tab-bar-${item.order}")

                // A newly selected tab is always checked, and its content mode is set before the
                // sheet opens.
                selectTab(item.itemId, true)
                requireView().findViewById<TrackDetailsView>(
                    R.id.track_details_view
                ).mode =
                    if (item.itemId == R.id.track_detail_tabs_more) {
                        TrackDetailsView.TrackDetailsMode.ACTIONS
                    } else {
                        TrackDetailsView.TrackDetailsMode.DETAILS
                    }
                // Inside this guard the sheet is not expanded, so the toggle always chooses
                // STATE_EXPANDED.
                if (bottomSheetBehavior?.state != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior?.apply {
                        state =
                            if (this.state == BottomSheetBehavior.STATE_EXPANDED) BottomSheetBehavior.STATE_COLLAPSED
                            else BottomSheetBehavior.STATE_EXPANDED
                    }
                }

                updateMapLayers()

                // Returning true lets the tab bar show the item as selected.
                true
            }

        // Each control gets a TrackActionListener built with its own action code and this
        // fragment.
        requireView().findViewById<LinearLayout>(R.id.track_details_title_container)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_EDIT_TITLE, this))
        // Safe calls skip buttons that are absent from the inflated layout. Each action code is
        // used once.
        requireView().findViewById<ImageButton>(R.id.track_details_locate_button)
            ?.setOnClickListener(TrackActionListener(TrackActionListener.IDX_LOCATE, this))
        requireView().findViewById<ImageButton>(R.id.track_details_locate_button_tablet)
            ?.setOnClickListener(TrackActionListener(TrackActionListener.IDX_LOCATE_TABLET, this))
        requireView().findViewById<ImageButton>(R.id.track_details_map_settings_button)
            ?.setOnClickListener(TrackActionListener(TrackActionListener.IDX_MAP_SETTINGS, this))
        requireView().findViewById<ImageButton>(R.id.track_details_map_settings_button_tablet)
            ?.setOnClickListener(TrackActionListener(TrackActionListener.IDX_MAP_SETTINGS_TABLET, this))

        requireView().findViewById<FloatingActionButton>(R.id.track_details_share_button)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_SHARE, this))
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.track_details_save_button)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_SAVE, this))
        requireView().findViewById<FloatingActionButton>(R.id.track_details_menu_button)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_MAIN_MENU, this))

        requireView().findViewById<MaterialButton>(R.id.track_details_edit_button)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_EDIT, this))
        requireView().findViewById<MaterialButton>(R.id.track_details_export_button)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_EXPORT_GPX, this))
        requireView().findViewById<MaterialButton>(R.id.track_details_delete_track_button)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_DELETE, this))
        requireView().findViewById<MaterialButton>(R.id.track_details_3d_map_button)
            .setOnClickListener(TrackActionListener(TrackActionListener.IDX_3D_MAP, this))

        // Runs last, after the sheet behavior and listeners exist, because bindModel expands the
        // sheet and requests the map style.
        bindModel()
    }

    /**
     * Shows the values of the graph under the scroll position in an overlay and marks the matching
     * place on the map.
     */
    private fun onStatsScroll(scrollX: Int, oldScrollX: Int) {
        // Needs at least two points to interpolate. percentScrolled is the scroll offset over the
        // graph's width. Example: scrollX 750 on a width of 3000 gives 0.25, and with a last x of
        // 3600 distanceScrolled becomes 900.
        if (graphPoints.size > 1) {
            val percentScrolled =
                scrollX / requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view).width.toFloat()
            // hideGraphOverlay does nothing while this is true.
            scrolling = true
            val distanceScrolled =
                graphPoints.last().x * percentScrolled.coerceIn(0F..1F)
            val searchIndex = graphPoints.binarySearch { it.x < distanceScrolled }
            // An index past the end uses the last y, and an index of 0 or less gives 0. Otherwise
            // y is interpolated linearly between the points at searchIndex - 1 and searchIndex.
            // Example: (800, 2000) and (1000, 2600) at 900 give 2000 + 600 × 100 / 200 = 2300.
            val elevationScrolled = when {
                searchIndex >= graphPoints.size -> graphPoints.last().y
                searchIndex <= 0 -> 0F
                else -> {
                    val startPoint = graphPoints[searchIndex - 1].x
                    val startElevation = graphPoints[searchIndex - 1].y
                    val endPoint = graphPoints[searchIndex].x
                    val endElevation = graphPoints[searchIndex].y

                    when {
                        distanceScrolled <= startPoint -> startElevation
                        distanceScrolled >= endPoint -> endElevation
                        else -> startElevation + (((endElevation - startElevation) * (distanceScrolled - startPoint)) / (endPoint - startPoint))
                    }
                }
            }
            var currentElevation: Float? = null
            var currentSpeed: Float? = null
            var currentPoint: Point? = null
            var heartRate: Float? = null
            var currentCadence: Float? = null
            if (track.segmentSummaries.isNotEmpty()) {
                var totalAltitude = 0F
                var startDistance = 0F

                // Walks the segments using the same running totals as graphPoints, where
                // startingAltitude is the cumulative y at the segment's end. The first segment
                // whose end reaches elevationScrolled and that has at least two coordinates
                // supplies the values. Example: ends at 1500 and 3500 with elevationScrolled 2300
                // pick the second segment, 800 along its line.
                for (summary in track.segmentSummaries) {
                    val startingAltitude =
                        (summary.distances.lastOrNull()?.y ?: 0F) + totalAltitude

                    if (startingAltitude >= elevationScrolled && summary.coordinates.size >= 2) {
                        // Find the values within the segment
                        val segmentOffset = distanceScrolled - startDistance
                        // The per-segment series are sampled at distanceScrolled minus the summed
                        // durations of the earlier segments.
                        currentElevation = summary.elevations.interpolatedValueAt(segmentOffset)
                        currentSpeed = summary.speeds.interpolatedValueAt(segmentOffset)
                        heartRate = summary.heartrates.interpolatedValueAt(segmentOffset)
                        currentCadence = summary.cadences.interpolatedValueAt(segmentOffset)

                        currentPoint = GeoLines.pointAlongLine(
                            summary.coordinates, (elevationScrolled - totalAltitude).toDouble()
                        )?.point
                        break
                    }

                    // Skipped segments still add their totals, so later segments keep the correct
                    // offsets.
                    startDistance += summary.duration.toFloat()
                    totalAltitude = startingAltitude
                }

                // When no segment matched, the marker falls back to the last coordinate of the
                // last summary.
                if (currentPoint == null) {
                    currentPoint = track.segmentSummaries.lastOrNull()?.coordinates?.lastOrNull()
                }
            } else {
                var startDistance = 0F
                // Without summaries, only a map point is found. Raw segments are walked by
                // geometric length, and the point lands in the first segment whose cumulative end
                // is strictly beyond elevationScrolled. Elevation, speed, heart rate and cadence
                // stay null, and their overlay rows are hidden.
                for (segment in track.trackPoints) {
                    val pointsAlong = segment.trackPoints().map { it.coordinate }
                    val nextStart = GeoLines.lineLength(pointsAlong).toFloat() + startDistance
                    if (nextStart > elevationScrolled) {
                        currentPoint =
                            GeoLines.pointAlongLine(pointsAlong, (elevationScrolled - startDistance).toDouble())?.point
                        break
                    }

                    startDistance = nextStart
                }

                if (currentPoint == null) {
                    currentPoint = track.trackPoints.lastOrNull()?.trackPoints()?.lastOrNull()?.coordinate
                }
            }

            // elevationScrolled is formatted as a distance, and distanceScrolled as a duration
            // without verbosity.
            val distance = DistanceFormatter(requireContext()).formatDistance(elevationScrolled.toDouble())
            val duration = DurationFormatter(requireContext()).formatDuration(distanceScrolled.toDouble(), Verbosity.NONE)

            val purchaseManager = PurchaseManager.instance
                ?: throw IllegalStateException("PurchaseManager must be initialized")
            // While scrolling, Elite tracks show the pace line. For pace profiles, slope lines
            // follow the tier and split labels are hidden. hideGraphOverlay reverses these
            // settings.
            val isEliteTier = purchaseManager.eliteTierForTrack(track) >= EliteTier.Elite
            requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)
                .setShowPaceLine(isEliteTier)
            if (track.activity.profile.pace) {
                requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)
                    .setShowSlopeLines(isEliteTier)
                requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)
                    .setShowSplitLabels(false)
            }
            requireView().findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view).invalidate()

            // INVISIBLE keeps the summary rows' layout space, so the overlay replaces them without
            // moving the sheet's content.
            requireView().findViewById<LinearLayout>(R.id.track_details_overlay_stats_container).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.track_details_summary_container).visibility =
                View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.track_details_stats_container).visibility =
                View.INVISIBLE
            requireView().findViewById<View>(R.id.graph_selection_line).visibility = View.VISIBLE
            requireView().findViewById<BalloonCallout>(
                R.id.track_details_elevation_callout
            ).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.track_details_overlay_stats_distance).text =
                distance
            requireView().findViewById<TextView>(R.id.track_details_overlay_stats_duration).text =
                duration
            requireView().findViewById<LinearLayout>(R.id.track_details_overlay_stats_1_container)
                .visibility = if (currentElevation != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
            currentElevation?.let {
                val elevationString =
                    ElevationFormatter(requireContext()).formatDistance(it.toDouble())
                // The last run of digits and separators counts as the value, and the rest of the
                // string, trimmed, counts as the units. Example: "1,234 ft" gives value "1,234"
                // and units "ft".
                val num = "(\\-?\\d+[\\.\\,\\:\\'\\\"]?|[\\-\\'\\-\\\"])+".toRegex()
                val value = num.findAll(elevationString).lastOrNull()?.value
                val range = num.findAll(elevationString).lastOrNull()?.range
                val components = UnitComponents(
                    elevationString, value,
                    range?.let { elevationString.replaceRange(it, "").trim() }
                )
                requireView().findViewById<TextView>(R.id.track_details_overlay_stats_1_value)
                    .text = components.value
                requireView().findViewById<TextView>(R.id.track_details_overlay_stats_1_units)
                    .text = components.units
            }

            // Speed, heart rate and cadence appear in the overlay only for Elite tracks that have
            // a value at this position.
            requireView().findViewById<LinearLayout>(R.id.track_details_overlay_stats_2_container)
                .visibility =
                if (isEliteTier && currentSpeed != null) { View.VISIBLE } else { View.GONE }
            if (isEliteTier) {
                currentSpeed?.let { speed ->
                    if (track.activity.profile.pace) {
                        val paceString = PaceFormatter(requireContext()).also {
                            if (track.activity.profile.nautical) {
                                // Without an explicit unit preference, nautical units are used
                                val unitsValue = PreferenceManager.getDefaultSharedPreferences(requireContext())
                                    .getString("fph_units", "system")
                                // For nautical activities, the formatter is forced to nautical
                                // units when the stored "fph_units" string matches no DistanceUnit
                                // value. A matching value keeps the formatter's own unit choice.
                                val units = unitsValue?.let { value ->
                                    DistanceUnit.values().firstOrNull { unit -> unit.value == value }
                                }
                                if (units == null) {
                                    it.unitSystem = DistanceUnit.NAUTICAL
                                }
                            }
                        }.formatPace(speed.toDouble(), Verbosity.SHORT)
                        val regex = "(\\-?\\d+[\\.\\,\\:\\'\\\"]?|[\\-\\'\\-\\\"])+".toRegex()
                        val value = regex.findAll(paceString).lastOrNull()?.value
                        val range = regex.findAll(paceString).lastOrNull()?.range
                        val components = UnitComponents(
                            paceString, value,
                            range?.let { paceString.replaceRange(it, "").trim() }
                        )
                        requireView().findViewById<TextView>(R.id.track_details_overlay_stats_2_value)
                            .text = components.value
                        requireView().findViewById<TextView>(R.id.track_details_overlay_stats_2_units)
                            .text = components.units
                    } else {
                        val speedString = SpeedFormatter(requireContext()).also {
                            if (track.activity.profile.nautical) {
                                // Without an explicit unit preference, nautical units are used
                                val unitsValue = PreferenceManager.getDefaultSharedPreferences(requireContext())
                                    .getString("fph_units", "system")
                                val units = unitsValue?.let { value ->
                                    DistanceUnit.values().firstOrNull { unit -> unit.value == value }
                                }
                                if (units == null) {
                                    it.unitSystem = DistanceUnit.NAUTICAL
                                }
                            }
                        }.formatSpeed(speed.toDouble(), Verbosity.SHORT)
                        val regex = "(\\-?\\d+[\\.\\,\\:\\'\\\"]?|[\\-\\'\\-\\\"])+".toRegex()
                        val value = regex.findAll(speedString).lastOrNull()?.value
                        val range = regex.findAll(speedString).lastOrNull()?.range
                        val components = UnitComponents(
                            speedString, value,
                            range?.let { speedString.replaceRange(it, "").trim() }
                        )
                        requireView().findViewById<TextView>(R.id.track_details_overlay_stats_2_value)
                            .text = components.value
                        requireView().findViewById<TextView>(R.id.track_details_overlay_stats_2_units)
                            .text = components.units
                    }
                }
            }

            requireView().findViewById<LinearLayout>(R.id.track_details_overlay_stats_3_container)
                .visibility =
                if (isEliteTier && heartRate != null) { View.VISIBLE } else { View.GONE }
            if (isEliteTier) {
                // Heart rate is truncated to an int. The units are copied from the summary row,
                // which updateStatsViews filled.
                heartRate?.let { heartRate ->
                    requireView().findViewById<TextView>(R.id.track_details_overlay_stats_3_value)
                        .text = heartRate.toInt().toString()
                    requireView().findViewById<TextView>(R.id.track_details_overlay_stats_3_units)
                        .text = requireView().findViewById<TextView>(R.id.track_details_stats_3_units).text
                }
            }
            requireView().findViewById<LinearLayout>(R.id.track_details_overlay_stats_4_container)
                .visibility =
                if (isEliteTier && currentCadence != null) { View.VISIBLE } else { View.GONE }
            if (isEliteTier) {
                currentCadence?.let { currentCadence ->
                    requireView().findViewById<TextView>(R.id.track_details_overlay_stats_4_value)
                        .text = (currentCadence * 60).toInt().toString()
                    requireView().findViewById<TextView>(R.id.track_details_overlay_stats_4_units)
                        .text = requireView().findViewById<TextView>(R.id.track_details_stats_4_units).text
                }
            }

            currentPoint?.let {
                // The callout shows the formatted distance and duration joined by " / ".
                val callTitle = listOf(
                    distance,
                    duration
                ).joinToString(" / ")

                // The map point is projected to screen pixels. Without a map or projection, the
                // callout keeps its previous position.
                mapboxMap?.projection?.toScreenLocation(it.toLatLng)?.also { point ->
                    requireView().findViewById<BalloonCallout>(
                        R.id.track_details_elevation_callout
                    ).apply { visibility = View.VISIBLE }
                    requireView().findViewById<TextView>(R.id.track_details_elevation_callout_text)
                        .apply { text = callTitle }

                    // Measuring with UNSPECIFIED gives the callout's natural size before it is
                    // positioned.
                    requireView().findViewById<BalloonCallout>(
                        R.id.track_details_elevation_callout
                    ).measure(
                        View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED
                    )

                    // The translation puts the callout's bottom center on the point. Example:
                    // point (540, 800) and a 200 × 80 callout give (440, 720). The halving uses
                    // integer division, so a width of 201 shifts by 100.
                    val translationX =
                        point.x - (requireView().findViewById<BalloonCallout>(
                            R.id.track_details_elevation_callout
                        ).measuredWidth) / 2

                    val translationY =
                        point.y - (requireView().findViewById<BalloonCallout>(
                            R.id.track_details_elevation_callout
                        ).measuredHeight)

                    requireView().findViewById<BalloonCallout>(
                        R.id.track_details_elevation_callout
                    ).translationX = round(translationX)
                    requireView().findViewById<BalloonCallout>(
                        R.id.track_details_elevation_callout
                    ).translationY = round(translationY)
                }
            }

            // Cancelling first keeps only one pending end-of-scroll check. The job runs in the
            // view's lifecycle scope, so it ends with the view.
            updateJob?.cancel()
            updateJob = viewLifecycleOwner.lifecycleScope.launch {
                checkForEndOfScroll(this@TrackDetailsFragment)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the unit preference triggers a refresh, which reformats every stat with the new
        // units.
        if (key == "fph_units") {
            updateStatsViews()
        }
    }

    override fun onDeleteRequested() {
    }

    /**
     * Handles saved tracks from the save dialog.
     *
     * @param name Human-readable title for the track.
     * @param activity Activity represented by the track.
     */
    override fun onSaveRequested(name: String?, activity: ActivityType) {
        // Title, activity and, when saving, the saved mark are written to the track before the
        // save coroutine starts.
        this.model.track.title = name
        this.model.track.activity = activity
        if (this.trackSaved) this.model.track.isSaved = true

        // The save runs in the view's lifecycle scope. If the view is destroyed first, the
        // refresh, the analytics event and the reset of trackSaved do not run.
        viewLifecycleOwner.lifecycleScope.launch {
            // The flag tells the model whether this is a save or only a title and activity edit.
            this@TrackDetailsFragment.model.saveTrack(this@TrackDetailsFragment.trackSaved)
            // Refreshing afterwards hides the save button once the track is marked saved.
            this@TrackDetailsFragment.updateStatsViews()

            if (this@TrackDetailsFragment.trackSaved) {
                Analytics.logEvent(
                    Analytics.AnalyticsEvent.TrackDetailsSaveTrack, null
                )
            } else {
                Analytics.logEvent(
                    Analytics.AnalyticsEvent.TrackDetailsEditTitle, null
                )
            }

            // Cleared last, so a later title edit is logged as an edit and not as a save.
            this@TrackDetailsFragment.trackSaved = false
        }
    }

    override fun onBasemapChanged(from: MapBasemap, to: MapBasemap) {
        // The style reloads only when the new basemap's URL differs from the loaded one.
        updateMapStyle()
    }

    override fun onOverlaysChanged(
        from: Set<MapLayerGroup.MapOverlay>,
        to: Set<MapLayerGroup.MapOverlay>
    ) {
        val map = mapboxMap ?: return
        // Every group in either set is removed, then updateMapImages adds back whatever overlays
        // the track's tier allows. Example: going from {A, B} to {B, C} removes A, B and C before
        // the overlays are re-added.
        for (identifier in from.union(to)) {
            val group = MapLayerGroup.createForOverlay(identifier)
            if (group != null) {
                map.style?.let {
                    it.removeLayerGroup(group)
                }
            }
        }

        updateMapImages()
        // Refills the sources and recomputes the camera after the layers are rebuilt.
        updateMapLayers()
    }

    override fun onActivityChanged(from: ActivityType, to: ActivityType) {
    }

    override fun onClearMap() {
    }
}
