/*
 * Runs the route editor screen: a map, an elevation graph or cue sheet, a callout of point
 * actions, and buttons that all act on the EditorViewModel held in modelFor. Input goes one way:
 * map taps, long presses, callout clicks and menu clicks call the view model, and the undoStates
 * observer then redraws the distance, buttons, graph data and route line from its state. The map
 * arrives asynchronously, so mapboxMap stays null until getMapAsync returns, and each map use
 * tolerates that. onCameraSettled keeps at most one pending callout coroutine in cameraJob. That
 * job is cancelled when a newer one starts or when onUndoStateChanged runs.
 */
package com.pelnerix.footpath.editor

import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.toPoint
import com.pelnerix.footpath.directions.CueSheetView
import com.pelnerix.footpath.export.ExportDialogFragment
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.Place
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.SearchResult
import com.pelnerix.footpath.models.TravelMode
import com.pelnerix.footpath.onboarding.TutorialPrefs
import com.pelnerix.footpath.review.ReviewPrompt
import com.pelnerix.footpath.routes.SaveRouteDialogFragment
import com.pelnerix.footpath.routes.SaveRouteFragment
import com.pelnerix.footpath.search.PlaceSearchFragment
import com.pelnerix.footpath.search.SearchSelectionViewModel
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.ui.ElevationGraphContainerView
import com.pelnerix.footpath.utils.GeoLines
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The route editor. Arguments: "route" (a route's JSON to edit, none for a new route) and "source".
 */
class EditorFragment : Fragment(R.layout.fragment_editor), SaveRouteFragment.SaveRouteListener {
    /**
     * Scoped to this fragment, and holds all route and edit state that the views are redrawn from.
     */
    val modelFor: EditorViewModel by viewModels()
    /**
     * Scoped to the activity, so a selection posted by another fragment in that activity reaches
     * this one.
     */
    private val searchSelection: SearchSelectionViewModel by activityViewModels()
    /**
     * Null until the getMapAsync callback runs. Every use goes through a null check.
     */
    private var mapboxMap: MapboxMap? = null
    /**
     * The pending delayed-callout coroutine, if any.
     */
    private var cameraJob: Job? = null
    /**
     * The map point the visible callout acts on. It is null while the callout is hidden.
     */
    private var calloutPoint: Point? = null

    /**
     * Index of the route point whose callout is offered once the camera settles; -1 for none.
     */
    internal var selectedIndex = -1

    /**
     * Derived from the cue sheet's visibility rather than kept as a flag, so it is always in step
     * with the screen.
     */
    val isCueSheetExpandedFor: Boolean
        get() = requireView().findViewById<CueSheetView>(R.id.editor_cue_sheet).visibility == View.VISIBLE

    /**
     * Falls back to 0.0 before the map is ready.
     */
    private val mapZoom: Double
        get() = mapboxMap?.cameraPosition?.zoom ?: 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are applied only on first creation. On recreation the route is not
        // reloaded from them, so edits held by the view model are not overwritten.
        if (savedInstanceState == null) {
            // With no route argument nothing is loaded and the editor starts empty. The source
            // label defaults to "editor".
            arguments?.getString("route")?.let { Route.jsonAdapter.fromJson(it) }?.let {
                modelFor.loadRoute(it, arguments?.getString("source") ?: "editor")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val graph = view.findViewById<ElevationGraphContainerView>(R.id.editor_elevation_graph)
        modelFor.undoStates.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.editor_distance).text = modelFor.distanceText
            view.findViewById<View>(R.id.editor_undo_button).visibility = modelFor.undoVisibility
            val topButtons = view.findViewById<EditorTopButtonView>(R.id.editor_top_button_view)
            // An empty undo history means nothing has been drawn yet, so the top bar shows search
            // instead of the editing controls.
            if (it.isEmpty()) topButtons.showSearchMode() else topButtons.showEditorMode()
            // A finished route selects its last point: with 5 points, selectedIndex becomes 4.
            // Otherwise it becomes -1, so selectFinishPoint shows nothing.
            selectedIndex = if (modelFor.routeFinished.value == true) modelFor.points.lastIndex else -1
            modelFor.updateElevations()
            modelFor.updateSuggestedTitle()
            updateRouteLine()
        }
        // Null elevations clear the graph.
        modelFor.elevations.observe(viewLifecycleOwner) { graph.points = it ?: emptyList() }
        modelFor.suggestedTitle.observe(viewLifecycleOwner) {
            // A name the user set wins over the suggested title.
            view.findViewById<TextView>(R.id.editor_title).text = modelFor.routeName ?: it
        }
        modelFor.processing.observe(viewLifecycleOwner) {
            view.findViewById<ConstraintLayout>(R.id.editor_progress_curtain).visibility =
                if (it) View.VISIBLE else View.GONE
        }
        // A null message shows no toast.
        modelFor.toastMessage.observe(viewLifecycleOwner) { message ->
            message?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        }
        // Only a value returned by contentIfNotHandled is acted on. The first coordinate is used
        // as longitude and the second as latitude.
        searchSelection.selection.observe(viewLifecycleOwner) { value ->
            value.contentIfNotHandled?.let { result ->
                val coordinate = Point.fromLngLat(result.geometry.coordinates[0], result.geometry.coordinates[1])
                modelFor.setSearchResults(listOf(SearchResult(result.name, result.address, Place(), coordinate, result.geometry.bounds)))
                // The camera jumps to the result at zoom 13 without animating.
                mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(LatLng(coordinate.latitude(), coordinate.longitude())).zoom(13.0).build()
                ))
            }
        }

        view.findViewById<View>(R.id.editor_search_field).setOnClickListener {
            PlaceSearchFragment().show(childFragmentManager, "place_search")
        }
        view.findViewById<View>(R.id.editor_undo_button).setOnClickListener { modelFor.undo() }
        // A long press offers the undo menu. Redo is shown only when redoStates holds at least one
        // entry, and its value must be set.
        view.findViewById<View>(R.id.editor_undo_button).setOnLongClickListener {
            PopupMenu(requireContext(), it).apply {
                menuInflater.inflate(R.menu.menu_editor_undo, menu)
                menu.findItem(R.id.action_redo).isVisible = modelFor.redoStates.value!!.isNotEmpty()
                setOnMenuItemClickListener(UndoRedoMenuClickListener(this@EditorFragment))
                show()
            }
            // Returning true consumes the long press.
            true
        }
        view.findViewById<View>(R.id.editor_next_button).setOnClickListener {
            PopupMenu(requireContext(), it).apply {
                menuInflater.inflate(R.menu.menu_editor_next, menu)
                setOnMenuItemClickListener(NextMenuClickListener(this@EditorFragment))
                show()
            }
        }
        view.findViewById<View>(R.id.editor_snap_button).setOnClickListener {
            // Pressing snap also records that the onboarding step was seen.
            SetOnboardingSeenAction(TutorialPrefs(requireContext())).invoke()
            modelFor.toggleSnapToRoads()
        }
        view.findViewById<View>(R.id.editor_erase_button).setOnClickListener { modelFor.toggleErasing() }
        view.findViewById<View>(R.id.editor_reverse_button).setOnClickListener { modelFor.reverseRoute() }
        view.findViewById<View>(R.id.editor_out_and_back_button).setOnClickListener { modelFor.addOutAndBack() }
        // Every callout button is wired once here. showCallout later decides which of them are
        // visible.
        listOf(
            R.id.editor_map_callout_add, R.id.editor_map_callout_move_start, R.id.editor_map_callout_set_start,
            R.id.editor_map_callout_pedestrian, R.id.editor_map_callout_cycling, R.id.editor_map_callout_driving
        ).forEach { id -> view.findViewById<View>(id).setOnClickListener { onCalloutClick(id) } }

        view.findViewById<MapView>(R.id.editor_map).getMapAsync { map ->
            mapboxMap = map
            map.addOnMapClickListener { onMapClick(it) }
            map.addOnMapLongClickListener(MapLongClickListener(this))
            map.addOnCameraIdleListener(CameraIdleListener(this))
            map.addOnCameraMoveListener(CameraMoveListener(this))
            map.addOnCameraMoveStartedListener(ModeChangeListener(this))
            // PurchaseManager.instance must exist by the time the map is ready, or this throws.
            val basemap = MapBasemap.findAvailable(PurchaseManager.instance!!.eliteTierForRoute(modelFor.route), requireContext())
            map.setStyle(basemap.url) { style ->
                MapLayerGroup.createRoutes(requireContext().getColor(R.color.colorRouteBlue)).let { group ->
                    group.sources.forEach { style.addSource(it) }
                    group.layers.forEach { style.addLayer(it) }
                }
                // The route source exists only after the style is added, so earlier
                // updateRouteLine calls found nothing to update. The line is drawn again here.
                updateRouteLine()
                // The camera is fitted only when there is a line to frame, which takes at least
                // two points. It uses padding 50 on each side and zero bearing and tilt.
                if (modelFor.points.size >= 2) map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    map.getCameraForGeometry(LineString.fromLngLats(modelFor.points), intArrayOf(50, 50, 50, 50), 0.0, 0.0)
                ))
            }
        }
    }

    /**
     * A null map, a null style or a missing source leaves the line untouched.
     */
    private fun updateRouteLine() {
        (mapboxMap?.style?.getSource(MapLayerGroup.MapOverlay.Routes.label) as GeoJsonSource?)
            ?.setGeoJson(modelFor.routeFeatures)
    }

    /**
     * A tap adds a point (snapped by the routing server), or erases the nearest point while erasing.
     */
    private fun onMapClick(latLng: LatLng): Boolean {
        // Any tap first dismisses an open callout.
        hideCallout()
        val point = latLng.toPoint()
        if (modelFor.erasing.value == true) {
            // The snap gives its segment's first point and how far along the segment it lies.
            GeoLines.snapToLineRange(point, modelFor.points)?.let {
                // Rounding picks the nearer end of the snapped segment. With index 3 and progress
                // 0.7, point 4 is erased; with progress 0.4, point 3 is erased. A null snap erases
                // nothing.
                modelFor.eraseCoordinates(setOf(it.index + it.segmentProgress.roundToInt()), mapZoom)
            }
        } else {
            // Taps add a point without the device location.
            modelFor.addPoint(point, null, mapZoom, "tap")
        }
        // Returning true consumes the tap.
        return true
    }

    fun onMapLongClick(latLng: LatLng): Boolean {
        // Returning true consumes the long press, so no tap handling follows.
        showCallout(latLng.toPoint())
        return true
    }

    private fun showCallout(point: Point) {
        calloutPoint = point
        // The last known device location may be null when the location component has none. The
        // view model decides which actions apply.
        val ids = modelFor.getCalloutIds(point, mapboxMap?.locationComponent?.lastKnownLocation?.toPoint())
        val callout = requireView().findViewById<LinearLayout>(R.id.editor_map_callout)
        for (i in 0 until callout.childCount) {
            // Only children whose id is in ids stay visible. The rest are set to GONE.
            callout.getChildAt(i).visibility = if (callout.getChildAt(i).id in ids) View.VISIBLE else View.GONE
        }
        callout.visibility = View.VISIBLE
    }

    private fun hideCallout() {
        calloutPoint = null
        requireView().findViewById<LinearLayout>(R.id.editor_map_callout).visibility = View.GONE
    }

    private fun onCalloutClick(id: Int) {
        // With no pending point the click is ignored. The point is read first because hideCallout
        // clears it.
        val point = calloutPoint ?: return
        hideCallout()
        val location = mapboxMap?.locationComponent?.lastKnownLocation
        when (id) {
            R.id.editor_map_callout_move_start -> modelFor.reanchorRoute(point)
            // The three travel-mode buttons set the default activity for their mode before adding
            // the point. Only they pass the device location to addPoint.
            R.id.editor_map_callout_pedestrian, R.id.editor_map_callout_cycling, R.id.editor_map_callout_driving -> {
                val mode = when (id) {
                    R.id.editor_map_callout_pedestrian -> TravelMode.Pedestrian
                    R.id.editor_map_callout_cycling -> TravelMode.Cycling
                    else -> TravelMode.Driving
                }
                modelFor.setActivityType(ActivityType.getDefaultFor(mode, requireContext()))
                modelFor.addPoint(point, location, mapZoom, "callout")
            }
            else -> modelFor.addPoint(point, null, mapZoom, "callout")
        }
    }

    fun onCameraSettled(index: Int) {
        // The buffer is refreshed on every settle, even when no callout is due.
        updateBufferDistance()
        if (index < 0) return
        // Cancelling the earlier job keeps at most one delayed callout pending.
        cameraJob?.cancel()
        // Launched in the view's lifecycle scope, so it is cancelled when the view is destroyed.
        cameraJob = viewLifecycleOwner.lifecycleScope.launch { showCalloutDebouncedCoroutine(this@EditorFragment) }
    }

    /**
     * Joined segments are trimmed within what a fingertip (24 dp) covers on the map at its zoom.
     */
    private fun updateBufferDistance() {
        // There is no projection until the map is ready, and then nothing is updated.
        val projection = mapboxMap?.projection ?: return
        val mapView = requireView().findViewById<MapView>(R.id.editor_map)
        val center = PointF(mapView.width / 2f, mapView.height / 2f)
        // The density converts 24 dp to pixels: at density 2.75 the tip lies 66 px right of the
        // view center. The metres between the map positions of the two screen points become the
        // buffer.
        val tip = PointF(center.x + 24 * resources.displayMetrics.density, center.y)
        modelFor.setBufferDistance(GeoLines.distanceMeters(
            projection.fromScreenLocation(center).toPoint(), projection.fromScreenLocation(tip).toPoint()
        ))
    }

    fun onUndoStateChanged(index: Int) {
        // A change to the undo state drops any pending callout.
        cameraJob?.cancel()
    }

    fun onSelectionChanged(reason: Int) {
        // Only camera moves started by a gesture hide the callout. Moves made in code leave it
        // open.
        if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE) hideCallout()
    }

    fun selectFinishPoint() {
        // getOrNull means a selectedIndex of -1, or one past the points, shows nothing.
        modelFor.points.getOrNull(selectedIndex)?.let { showCallout(it) }
    }

    fun clearCameraJob() {
        // Forgets the job without cancelling it.
        cameraJob = null
    }

    fun showSaveRouteDialog() {
        // The activity must have a value here, or the dialog fails to open.
        SaveRouteDialogFragment(
            modelFor.routeName, modelFor.suggestedTitle.value, modelFor.activity.value!!, false
        ).also { it.setCallback(this) }.show(childFragmentManager, "save_route_dialog")
    }

    override fun onSaveRequested(title: String?, activityType: ActivityType) {
        SetOnboardingFlagAction(TutorialPrefs(requireContext())).invoke()
        modelFor.routeName = title
        modelFor.setActivityType(activityType)
        // Runs in the fragment's scope rather than the view's. The saved route's JSON is placed on
        // the previous back stack entry before popping, so that screen can read it under "route".
        lifecycleScope.launch {
            modelFor.saveRoute()
            ReviewPrompt.getInstance()?.logSignificantEvent()
            findNavController().previousBackStackEntry?.savedStateHandle?.set("route", Route.jsonAdapter.toJson(modelFor.route))
            findNavController().popBackStack()
        }
    }

    /**
     * Delete requests are ignored in the editor.
     */
    override fun onDeleteRequested() {}

    fun toggleGraphSheet() {
        val cueSheet = requireView().findViewById<CueSheetView>(R.id.editor_cue_sheet)
        // Read before any visibility changes, because the getter is derived from the cue sheet's
        // visibility.
        val expand = !isCueSheetExpandedFor
        cueSheet.visibility = if (expand) View.VISIBLE else View.GONE
        // The graph and the cue sheet share a spot, and exactly one of them is visible.
        requireView().findViewById<View>(R.id.editor_elevation_graph).visibility = if (expand) View.GONE else View.VISIBLE
        // The cue sheet is reloaded from the current route each time it expands.
        if (expand) {
            cueSheet.viewModel.route = modelFor.route
            cueSheet.viewModel.activityType = modelFor.activity.value!!
            cueSheet.viewModel.points = modelFor.points
            cueSheet.viewModel.loadTrip()
        }
    }

    fun showExportDialog() {
        ExportDialogFragment().also {
            it.route = modelFor.route
            // Shown on the parent fragment manager, unlike the other dialogs here.
            it.show(parentFragmentManager, "export")
        }
    }

    fun showProgressCurtain() {
        // Shows the curtain at once. The processing observer can hide it again later.
        requireView().findViewById<ConstraintLayout>(R.id.editor_progress_curtain).visibility = View.VISIBLE
    }
}
