/*
 * Shows a stored route and wires the screen to it. onCreate parses the route and builds a
 * RouteDetailsViewModel, and onViewCreated binds that model's LiveData to the title, place,
 * download button and elevation graph. Later getMapAsync hands over the map, and updateMapStyle
 * draws the route, the maneuver arrow and the overlays the route's tier allows. Cue selection, map
 * settings and the units preference call back here to refresh the arrow, the style or the distance
 * text, while the embedded MapView is forwarded each lifecycle step.
 */
package com.pelnerix.footpath.routes

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.applyLayerGroup
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.api.getBitmap
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.removeLayerGroup
import com.pelnerix.footpath.directions.CueSheetItem
import com.pelnerix.footpath.directions.CueSheetView
import com.pelnerix.footpath.export.ExportDialogFragment
import com.pelnerix.footpath.gpx.GpxCodec
import com.pelnerix.footpath.lists.SelectListDialogFragment
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.map_settings.MapSettingsDialogFragment
import com.pelnerix.footpath.map_settings.MapSettingsFragment
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.offline.DownloadState
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.ui.ElevationGraphContainerView
import com.pelnerix.footpath.utils.kmlEarthIntent
import kotlinx.coroutines.launch

/**
 * Shows one route (argument "route", the route's JSON): the map, the elevation graph, stats, the cue
 * sheet and the route's actions.
 */
class RouteDetailsFragment : Fragment(R.layout.fragment_route_details),
    PopupMenu.OnMenuItemClickListener, SaveRouteFragment.SaveRouteListener,
    MapSettingsFragment.MapSettingsListener, CueSheetView.CueSheetCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Replaced in onViewCreated when the editor hands back a saved copy of this same route, and
     * edited in place by onSaveRequested, so read it fresh rather than caching it.
     */
    lateinit var route: Route
    /**
     * Rebuilt together with route. The old instance's offline-region listener is cleared before it
     * is dropped, and onDestroy clears the current one.
     */
    lateinit var viewModel: RouteDetailsViewModel
    internal var selectedTab = 0
    /**
     * Null until getMapAsync delivers the map; every map method here returns early while it is
     * null.
     */
    private var mapboxMap: MapboxMap? = null

    companion object {
        /**
         * Returns whatever viewModel holds now, which may be the one rebuilt in onViewCreated
         * rather than the one made in onCreate.
         */
        @JvmStatic
        fun getViewModel(fragment: RouteDetailsFragment) = fragment.viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "route" argument must be present and valid route JSON, or the !! operators throw
        // here.
        route = Route.jsonAdapter.fromJson(requireArguments().getString("route")!!)!!
        viewModel = RouteDetailsViewModel(route, requireActivity().application)
    }

    /**
     * remove() consumes the handed-back route, so it applies only once, and a route with a
     * different routeId is ignored. Observers and coroutines below use viewLifecycleOwner and stop
     * with the view. The preference listener registered here is unregistered in onDestroyView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back from the editor, the details show the route that it saved, when it is their own route.
        findNavController().currentBackStackEntry?.savedStateHandle?.remove<String>("route")
            ?.let { Route.jsonAdapter.fromJson(it)!! }?.takeIf { it.routeId == route.routeId }?.let { saved ->
            viewModel.clearOfflineRegionListener()
            route = saved
            viewModel = RouteDetailsViewModel(route, requireActivity().application)
        }
        view.findViewById<TextView>(R.id.route_details_title).text = route.displayReadyTitle(requireContext())
        view.findViewById<TextView>(R.id.route_details_distance).text = viewModel.getDistanceText()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this)
        val graph = view.findViewById<ElevationGraphContainerView>(R.id.route_details_elevation_graph)
        viewModel.pathPoints.observe(viewLifecycleOwner) { graph.points = it }
        viewModel.markers.observe(viewLifecycleOwner) { graph.setElevationData(it) }
        viewModel.place.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.route_details_place).text = viewModel.getPlaceName()
        }
        viewModel.downloadStatus.observe(viewLifecycleOwner) {
            view.findViewById<Button>(R.id.route_details_download_button).text = viewModel.getDownloadButtonText()
        }
        // Set once directly, so the button has text before downloadStatus first emits.
        view.findViewById<Button>(R.id.route_details_download_button).text = viewModel.getDownloadButtonText()

        // Pairs each button id with a kind number; a RouteDetailsClickListener built from that
        // number and this fragment handles its clicks.
        listOf(
            R.id.route_details_save_button to 0, R.id.route_details_menu_button to 1,
            R.id.route_details_open_maps_button to 2, R.id.route_details_edit_button to 3,
            R.id.route_details_export_button to 4, R.id.route_details_download_button to 5,
            R.id.route_details_delete_button to 6, R.id.route_details_3d_button to 7,
            R.id.route_details_add_to_list_button to 8, R.id.route_details_edit_title_button to 9,
            R.id.route_details_locate_button to 10, R.id.route_details_settings_button to 12,
            R.id.route_details_share_button to 14
        ).forEach { (id, kind) -> view.findViewById<View>(id).setOnClickListener(RouteDetailsClickListener(kind, this)) }

        view.findViewById<TabLayout>(R.id.route_details_tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTab = tab.position
                // Tab positions index DisplayMode.values() directly, so the tab order must match
                // the enum's declaration order, and a tab beyond the last mode would throw.
                view.findViewById<RouteDetailsView>(R.id.route_details_view)
                    .setMode(RouteDetailsView.DisplayMode.values()[tab.position])
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        val cueSheet = view.findViewById<CueSheetView>(R.id.route_details_cue_sheet)
        cueSheet.setCallback(this)
        // The cue sheet's view model gets the route, activity type and coordinates before the
        // coroutine below starts.
        cueSheet.viewModel.route = route
        cueSheet.viewModel.activityType = route.activityType
        cueSheet.viewModel.points = route.coordinates
        // SetupCueSheetCoroutine.run returns before loadTrip is called, and the whole coroutine is
        // cancelled when the view's lifecycle ends.
        viewLifecycleOwner.lifecycleScope.launch {
            SetupCueSheetCoroutine(this@RouteDetailsFragment, cueSheet.viewModel).run(this)
            cueSheet.viewModel.loadTrip()
        }

        // mapboxMap is stored before updateMapStyle, which would otherwise return at once. The
        // click, long-click, camera-idle and move-started listeners each receive this fragment.
        view.findViewById<MapView>(R.id.route_details_map).getMapAsync { map ->
            mapboxMap = map
            map.addOnMapClickListener(RouteMapClickListener(this))
            map.addOnMapLongClickListener(RouteMapLongClickListener(this))
            map.addOnCameraIdleListener(RouteCameraIdleListener(this))
            map.addOnCameraMoveStartedListener(RouteTrackingModeListener(this))
            updateMapStyle()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this)
        mapView.onDestroy()
    }

    // The MapView gets each lifecycle callback, as in track details.
    private val mapView get() = requireView().findViewById<MapView>(R.id.route_details_map)

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only a change of "fph_units" redraws the distance text; view?. skips it when there is no
        // view.
        if (key == "fph_units") view?.findViewById<TextView>(R.id.route_details_distance)?.text = viewModel.getDistanceText()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared here rather than in onDestroyView, so the offline-region listener stays while
        // the fragment's view is gone, until the fragment itself ends.
        viewModel.clearOfflineRegionListener()
    }

    /**
     * Also rerun on a basemap change. setStyle replaces the whole style, so the route sources and
     * layers, arrow images, arrow layer group and overlays are all added again in the callback.
     */
    private fun updateMapStyle() {
        val map = mapboxMap ?: return
        val basemap = MapBasemap.findAvailable(PurchaseManager.instance!!.eliteTierForRoute(route), requireContext())
        map.setStyle(basemap.url) { style ->
            MapLayerGroup.createRoutes(requireContext().getColor(R.color.colorRouteBlue)).let { group ->
                group.sources.forEach { style.addSource(it) }
                group.layers.forEach { style.addLayer(it) }
            }
            (style.getSource(MapLayerGroup.MapOverlay.Routes.label) as GeoJsonSource?)
                ?.setGeoJson(viewModel.buildRouteLines())
            // A selected cue shows as an arrow; the overlays are those the route's tier allows.
            style.addImage("fph-arrow-gray", requireContext().getDrawable(R.drawable.ic_map_arrow_gray)!!.getBitmap(1)!!, false)
            style.addImage("fph-arrow-white", requireContext().getDrawable(R.drawable.ic_map_arrow_white)!!.getBitmap(1)!!, false)
            style.applyLayerGroup(MapLayerGroup.createManeuverArrow())
            // Overlays go on after the route and arrow layers, and the camera fits the route only
            // once the style has loaded.
            addOverlays(style)
            showOnMap(route.coordinates)
        }
    }

    /** Moves the camera onto the points: their bounds, or the one point at the current zoom. */
    private fun showOnMap(points: List<Point>) {
        val map = mapboxMap ?: return
        // With two or more points the camera fits their line with 50 px padding on each side,
        // bearing 0 and tilt 0. A single point is centred at the current zoom. An empty list
        // yields null and leaves the camera where it is.
        val camera = if (points.size >= 2) {
            map.getCameraForGeometry(LineString.fromLngLats(points), intArrayOf(50, 50, 50, 50), 0.0, 0.0)
        } else {
            points.firstOrNull()?.let { CameraPosition.Builder().target(LatLng(it.latitude(), it.longitude())).zoom(map.cameraPosition.zoom).build() }
        }
        camera?.let { map.moveCamera(CameraUpdateFactory.newCameraPosition(it)) }
    }

    /**
     * Sets the maneuver-arrow source to the given features, then moves the camera; if the style or
     * source is missing, only the camera moves.
     */
    private fun showSelectedCue(arrow: FeatureCollection, points: List<Point>) {
        (mapboxMap?.style?.getSource(MapLayerGroup.MapOverlay.ManeuverArrow.label) as GeoJsonSource?)?.setGeoJson(arrow)
        showOnMap(points)
    }

    override fun onCueSelected(cue: CueSheetItem) {
        val cues = requireView().findViewById<CueSheetView>(R.id.route_details_cue_sheet).viewModel
        showSelectedCue(cues.selectedGeoJson, cues.selectionPoints)
    }

    /**
     * Deselecting fills the arrow source with zero features and refits the camera to the whole
     * route.
     */
    override fun onCueDeselected() = showSelectedCue(FeatureCollection.fromFeatures(emptyList()), route.coordinates)

    /**
     * This and the cue sheet callbacks after it have no effect on this screen.
     */
    override fun onViewsUpdated() {}

    override fun onTripChanged(trip: Trip?) {}

    override fun onDurationDragging(dragging: Boolean) {}

    override fun onNavigateRequested() {}

    override fun onActivityButtonClicked() {}

    /**
     * updateMapStyle picks the basemap for the route's tier itself; previous and current are not
     * used.
     */
    override fun onBasemapChanged(previous: MapBasemap, current: MapBasemap) = updateMapStyle()

    override fun onOverlaysChanged(previous: Set<MapLayerGroup.MapOverlay>, current: Set<MapLayerGroup.MapOverlay>) {
        val style = mapboxMap?.style ?: return
        // Removes the layer group of every overlay in either set, then adds back what addOverlays
        // computes from the route's tier. For example, going from {A} to {B} removes both A and B
        // before re-adding, so no group is applied twice.
        previous.union(current).forEach { overlay -> MapLayerGroup.createForOverlay(overlay)?.let { style.removeLayerGroup(it) } }
        addOverlays(style)
    }

    /** The overlays that map settings enabled, as far as the route's tier allows (as track details adds them). */
    private fun addOverlays(style: Style) {
        // Overlays for which createForOverlay returns null are skipped.
        MapLayerGroup.getOverlaysForTier(PurchaseManager.instance!!.eliteTierForRoute(route), requireContext()).forEach { overlay ->
            MapLayerGroup.createForOverlay(overlay)?.let { style.applyLayerGroup(it) }
        }
    }

    override fun onActivityChanged(previous: ActivityType, current: ActivityType) {}

    override fun onClearMap() {}

    fun onMapClick(point: LatLng): Boolean = false

    fun onMapLongClick(point: LatLng) {}

    /**
     * Zooms the elevation graph to the whole route while the details card shows.
     */
    fun fitElevationRange(tab: Int) {
        // Acts only when tab 0 is given and the route has at least two coordinates. The graph then
        // zooms from 0 to the route's elevationStats distance.
        if (tab != 0 || route.coordinates.size < 2) return
        view?.findViewById<ElevationGraphContainerView>(R.id.route_details_elevation_graph)
            ?.zoomTo(0f..route.elevationStats.distance.toFloat())
    }

    fun startTitleEdit() {
        // This fragment is the dialog's callback, so a confirmed edit returns through
        // onSaveRequested.
        SaveRouteDialogFragment(route.name, route.displayReadyTitle(requireContext()), route.activityType, false)
            .also { it.setCallback(this) }
            .show(childFragmentManager, "save_route_dialog")
    }

    fun onEditRouteClick() = startTitleEdit()

    override fun onSaveRequested(title: String?, activityType: ActivityType) {
        // The route is changed in place and saved through the view model, and only then is the
        // title text refreshed; view?. skips that when no view exists.
        route.name = title
        route.activityType = activityType
        viewModel.saveRoute(true)
        view?.findViewById<TextView>(R.id.route_details_title)?.text = route.displayReadyTitle(requireContext())
    }

    override fun onDeleteRequested() {}

    fun openMapSettings() {
        MapSettingsDialogFragment().also {
            // The dialog is limited to the route's tier and calls back into this fragment, so
            // onBasemapChanged and onOverlaysChanged can restyle the map.
            it.eliteTier = PurchaseManager.instance!!.eliteTierForRoute(route)
            it.callback = this
        }.show(parentFragmentManager, "map_settings_container")
    }

    @SuppressWarnings("MissingPermission")
    fun updateLocationComponent() {
        // Needs both the map and a loaded style. Without fine location permission it asks for fine
        // and coarse location with request code 382 and returns; onRequestPermissionsResult calls
        // back here once that is granted.
        val map = mapboxMap ?: return
        val style = map.style ?: return
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 382)
            return
        }
        map.locationComponent.apply {
            if (!isLocationComponentActivated) {
                // Activated once per map; later calls only enable the component and pass the last
                // known location, when there is one, to the view model.
                activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), style).build())
            }
            isLocationComponentEnabled = true
            lastKnownLocation?.let { viewModel.onLocationChanged(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Retries only for code 382 and only when the first result, for fine location, is granted;
        // an empty result array counts as not granted.
        if (requestCode == 382 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            updateLocationComponent()
        }
    }

    fun showListPicker() {
        SelectListDialogFragment(RouteListSavedHandler(this)).show(childFragmentManager, "SelectListDialogFragment")
    }

    fun shareKml() {
        // KML sharing needs a route tier of at least EliteTier.Legacy. Below that, the purchase
        // screen opens with the Maps3d feature. A null export shares nothing.
        if (PurchaseManager.instance!!.eliteTierForRoute(route) >= EliteTier.Legacy) {
            GpxCodec.exportRouteKml(route, requireContext())?.let { kml ->
                startActivity(kmlEarthIntent(
                    GpxCodec.buildFileName(route.displayReadyTitle(requireContext()), "kml"), kml, requireActivity()
                ))
            }
        } else {
            startActivity(Intent(requireContext(), PurchaseActivity::class.java)
                .putExtra("elite_feature", PremiumFeature.Maps3d))
        }
    }

    fun showOfflineMenu() {
        // NotStarted starts the download in the view's lifecycle scope and InProgress pauses it.
        // Paused offers delete (action 0) or resume (action 1), and Complete offers cancel or
        // delete (action 0).
        when (viewModel.getDownloadState()) {
            DownloadState.NotStarted -> viewLifecycleOwner.lifecycleScope.launch { viewModel.startOfflineDownload() }
            DownloadState.InProgress -> viewModel.pauseDownload()
            DownloadState.Paused -> MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.route_details_download_alert_title)
                .setNegativeButton(R.string.route_details_download_alert_delete, RouteActionClickListener(0, this))
                .setPositiveButton(R.string.route_details_download_alert_resume, RouteActionClickListener(1, this))
                .show()
            DownloadState.Complete -> MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.route_details_download_alert_title)
                .setNegativeButton(R.string.button_cancel, RouteCancelListener)
                .setPositiveButton(R.string.route_details_download_alert_delete, RouteActionClickListener(0, this))
                .show()
        }
    }

    fun onExportClick() {
        ExportDialogFragment().also {
            it.route = route
            it.show(parentFragmentManager, "export")
        }
    }

    /**
     * Does nothing unless the host activity is a MainActivity.
     */
    fun openEditor() {
        (activity as? MainActivity)?.showEditor(route, "route-details")
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns true for the three handled items and false for any other, which leaves that item
        // unhandled.
        when (item.itemId) {
            R.id.action_route_details_share_url -> {
                // The shared text is share_route_url formatted with the route's routeId, offered
                // through a system chooser.
                val intent = ShareCompat.IntentBuilder(requireActivity())
                    .setType("text/plain")
                    .setSubject(getString(R.string.share_route_chooser_subject))
                    .setText(String.format(getString(R.string.share_route_url), route.routeId))
                    .intent
                startActivity(Intent.createChooser(intent, getString(R.string.share_route_chooser_title)))
            }
            R.id.action_route_details_export -> onExportClick()
            R.id.action_share_route_kml -> shareKml()
            else -> return false
        }
        return true
    }
}
