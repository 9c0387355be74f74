/*
 * Shows a map that can follow the user's location or frame the whole route, with a maneuver banner
 * above it. onViewCreated connects the MapView lifecycle, the location observer and the buttons,
 * then loads a basemap style whose callback runs onMapReady to add images, layers and the location
 * component. Each location from TrackManager goes through updateLocation into the map puck, then
 * through updateManeuverPanel. That method picks a banner state and calls updateMapSources, which
 * writes any changed track, route and arrow data into GeoJSON sources. The last* fields record
 * what was last written, so sources are rewritten only on change, and they are reset when the view
 * is destroyed.
 */
package com.pelnerix.footpath.guidance

import android.Manifest.permission
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.applyLayerGroup
import com.pelnerix.footpath.api.dpToPx
import com.pelnerix.footpath.api.getBitmap
import com.pelnerix.footpath.map.MapAttribution
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.map.MapFeatures
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.TravelMode
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import timber.log.Timber
import java.net.URI

class TrackerMapFragment : Fragment(R.layout.fragment_tracker_map) {
    /**
     * Both view models are scoped to the hosting activity, so their state is shared with the
     * activity and any other fragment that asks for the same types, and it survives this
     * fragment's view being rebuilt.
     */
    private val viewModel: TrackViewModel by activityViewModels()
    private val maneuverViewModel: GuidanceViewModel by activityViewModels()
    private var mapboxMap: MapboxMap? = null
    /**
     * Sum of point counts across all track lines at the last write to the tracks source;
     * updateMapSources compares against it to skip repeated setGeoJson calls.
     */
    private var lastFeatureCount = 0
    /**
     * Trip distance at the last route write, with 0.0 standing for no trip; a new route is
     * recognised only when its distance differs from this value.
     */
    private var lastTripDistance = 0.0
    /**
     * Id of the tertiary maneuver whose arrow was last written; because it starts as null, the
     * arrow source is not written until guidance supplies an id.
     */
    private var lastManeuverId: String? = null

    /**
     * Runs from the setStyle callback, so the style has loaded by now. Layer groups are applied
     * before updateMapSources looks up sources by their labels; a source it cannot find comes back
     * null and that overlay is skipped.
     */
    internal fun onMapReady(map: MapboxMap) {
        mapboxMap = map

        // Caps pitch at 45 degrees, the same tilt that setLocationCameraMode uses for cycling and
        // driving.
        map.setMaxPitchPreference(45.0)

        // Load in map images and layers
        if (context != null) {
            map.style?.also {
                val defaultManeuverImage =
                    requireContext().getDrawable(R.drawable.ic_map_arrow_gray)!!.getBitmap(1)!!
                it.addImage(MANEUVER_IMAGE_GRAY, defaultManeuverImage, false)

                val lockedManeuverImage =
                    requireContext().getDrawable(R.drawable.ic_map_arrow_white)!!.getBitmap(1)!!
                it.addImage(MANEUVER_IMAGE_WHITE, lockedManeuverImage, false)

                it.apply {
                    val routeColor = requireContext().getColor(R.color.colorRouteLightBlue)
                    applyLayerGroup(MapLayerGroup.createRoutes(routeColor))

                    val trackColor = requireContext().getColor(android.R.color.white)
                    applyLayerGroup(MapLayerGroup.createTracks(trackColor))

                    applyLayerGroup(MapLayerGroup.createManeuverArrow())
                }
            }
        }

        // Writes the current track, route and arrow data right away instead of waiting for the
        // next location update.
        updateMapSources()

        // Enable GPS if permission was granted
        if (context != null) {
            map.style?.apply {
                // Without coarse location permission the component is never enabled, so
                // setLocationCameraMode changes nothing and isTrackingMode stays false.
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        permission.ACCESS_COARSE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Enable location component
                    val locationComponentOptions = LocationComponentOptions.builder(requireContext())
                        .pulseEnabled(true)
                        .build()
                    // The default location engine is turned off, so the puck moves only when
                    // updateLocation calls forceLocationUpdate.
                    val locationComponentActivationOptions = LocationComponentActivationOptions.builder(
                        requireContext(),
                        this,
                        )
                        .locationComponentOptions(locationComponentOptions)
                        .useDefaultLocationEngine(false)
                        .build()
                    map.locationComponent.apply {
                        activateLocationComponent(locationComponentActivationOptions)
                        // 30 fps matches the frame cap put on the MapView in onViewCreated.
                        setMaxAnimationFps(30)
                        isLocationComponentEnabled = true
                    }
                }
            }
        }

        // Don't allow tilt or rotation
        map.uiSettings.isTiltGesturesEnabled = false
        map.uiSettings.isRotateGesturesEnabled = false

        // Keep the recenter button label in sync with the camera
        map.addOnCameraIdleListener { updateRecenterButton() }

        // If TrackManager already holds a location, the puck is placed and the camera snaps to
        // tracking without animation, rather than waiting for the next fix.
        TrackManager.getInstance()!!.apply {
            location.value?.apply {
                updateLocation(this)
                setLocationCameraMode(CameraMode.TRACKING_GPS, false)
            }
        }
    }

    private fun resumeNavigation() {
        setLocationCameraMode(CameraMode.TRACKING_GPS, true)
    }

    /**
     * Frames every LineString from the recorded track and the planned trip; features with any
     * other geometry type are left out. Tracking drops to CameraMode.NONE before the animation so
     * the location component does not pull the camera back. If getCameraForGeometry returns null,
     * nothing changes and the camera mode stays as it was.
     */
    private fun showRouteOverview() {
        mapboxMap?.apply {
            val linestrings = arrayListOf<LineString>()

            viewModel.getTrackFeatures().features()!!.forEach {
                val geometry = it.geometry() as? LineString
                if (geometry != null) {
                    linestrings.add(geometry)
                }
            }

            viewModel.getTripFeatures().features()!!.forEach {
                val geometry = it.geometry() as? LineString
                if (geometry != null) {
                    linestrings.add(geometry)
                }
            }

            val multiLineString = MultiLineString.fromLineStrings(linestrings)
            // The padding comes from computeCameraPadding, so the route is fitted below the
            // maneuver banner.
            getCameraForGeometry(multiLineString, computeCameraPadding(), 0.0, 0.0)
                ?.apply {
                    setLocationCameraMode(CameraMode.NONE, false)

                    animateCamera(
                        CameraUpdateFactory.newCameraPosition(this),
                    )
                }
        }
    }

    private fun updateLocationFromListener(location: Location, firstFix: Boolean) {
        updateLocation(location)
    }

    private fun refreshManeuverPanel() {
        updateManeuverPanel()
    }

    internal fun updateRecenterButton() {
        updateRecenterLabel()
    }

    /**
     * True only when the location component is enabled and following GPS; a null map yields null,
     * which the == true comparison turns into false.
     */
    private fun isTrackingMode(): Boolean {
        return mapboxMap?.locationComponent?.let {
            it.isLocationComponentEnabled && it.cameraMode == CameraMode.TRACKING_GPS
        } == true
    }

    /**
     * Returns padding in left, top, right, bottom order, with the banner's measured height added
     * to the top. Example: 50dp at density 2 is 100 px, and a 240 px banner gives [100, 340, 100,
     * 100].
     */
    private fun computeCameraPadding(): IntArray {
        val padding = dpToPx(50f, resources).toInt()
        val maneuverBannerHeight = requireView().findViewById<LinearLayout>(
            R.id.tracker_map_maneuver_container,
        ).height
        return intArrayOf(padding, maneuverBannerHeight + padding, padding, padding)
    }

    /**
     * Does nothing unless the component is enabled and the requested mode differs from the current
     * one. CameraMode.NONE switches the puck to compass rendering and stops following. Any other
     * mode uses GPS rendering and moves the camera to TRACKING_ZOOM, over 750 ms when animated and
     * instantly otherwise.
     */
    private fun setLocationCameraMode(cameraMode: Int, animate: Boolean) {
        mapboxMap?.locationComponent?.apply {
            if (isLocationComponentEnabled && this.cameraMode != cameraMode) {
                if (cameraMode == CameraMode.NONE) {
                    renderMode = RenderMode.COMPASS
                    this.cameraMode = cameraMode
                } else {
                    renderMode = RenderMode.GPS
                    setCameraMode(
                        cameraMode,
                        if (animate) {
                            750L
                        } else {
                            0L
                        },
                        TRACKING_ZOOM,
                        null,
                        if (TrackManager.getInstance()!!.tracker?.track?.activity?.profile?.routing
                                .let { it == TravelMode.Cycling || it == TravelMode.Driving }
                        ) {
                            // Cycling and driving trips get a 45 degree tilt; walking, other
                            // profiles, or no active track stay flat at 0.
                            45.0
                        } else {
                            0.0
                        },
                        null,
                    )
                }

                // Once tracking, a large top padding pushes the followed location down the screen.
                // Example: a 1600 px map with 100 px side and bottom padding gets a top of 800, so
                // the padded area runs from 800 to 1500 and its centre sits at 1150 px.
                if (isTrackingMode()) {
                    val padding = dpToPx(50f, resources).toInt()
                    val fov = arrayOf(
                        padding,
                        if (view?.findViewById<MapView>(
                                R.id.tracker_mapview,
                            ) != null
                        ) {
                            view?.findViewById<MapView>(R.id.tracker_mapview)!!.let {
                                (it.height * TRACKING_PERCENTAGE_FROM_TOP).toInt()
                            }
                        } else {
                            // If no MapView is found in the view, the top padding falls back to
                            // the banner height plus margin from computeCameraPadding.
                            computeCameraPadding()[1]
                        },
                        padding,
                        padding,
                    )
                    mapboxMap!!.setPadding(fov[0], fov[1], fov[2], fov[3])
                }
            }
        }
    }

    /**
     * Works on a copy made by the Location copy constructor, so the value held by TrackManager is
     * not changed. The isAdded check returns from the whole method, not only from the apply block,
     * so a detached fragment neither moves the puck nor refreshes prompts.
     */
    private fun updateLocation(location: Location) {
        mapboxMap?.apply {
            if (!isAdded) {
                return
            }

            // Forward location updates to map
            val snappedLocation = Location(location).apply {
                // Prefer the tracker's heading over the GPS bearing
                bearing = (
                    TrackManager.getInstance()!!.tracker
                        ?.lastLocationRotation
                        ?.relativeHeading
                        ?: if (location.hasBearing()) location.bearing.toDouble() else 0.0
                    ).toFloat()
                hasBearing()
            }
            // The bearing falls back to the GPS bearing, then to 0 when neither source has one.
            // Example: with no tracker rotation, a fix with bearing 92.5 passes 92.5 through.
            locationComponent.forceLocationUpdate(snappedLocation)

            // Update prompts
            maneuverViewModel.updatePrompts()
        }
    }

    /**
     * Each overlay is rewritten only when its own key changes: total track point count, trip
     * distance, or tertiary maneuver id. This returns at once until the map and style exist, which
     * is why onMapReady calls it again.
     */
    private fun updateMapSources() {
        mapboxMap?.also { map ->
            map.style?.apply {
                // Update location tracks
                val featureCount = viewModel.getTrackLines().sumOf { it.size }
                // Only the summed count is compared, so track changes that keep the same number of
                // points are not written to the source.
                if (featureCount != lastFeatureCount) {
                    val trackSource = getSourceAs<GeoJsonSource>(
                        MapLayerGroup.MapOverlay.Tracks.label,
                    )
                    trackSource?.setGeoJson(viewModel.getTrackFeatures())
                    lastFeatureCount = featureCount
                }

                // Update turn-by-turn route
                val tripDistance = TrackManager.getInstance()!!.guidance?.trip?.distance ?: 0.0
                // A missing guidance or trip reads as 0.0, so clearing a route after one existed
                // registers as a change.
                if (tripDistance != lastTripDistance) {
                    val routeSource = getSourceAs<GeoJsonSource>(
                        MapLayerGroup.MapOverlay.Routes.label,
                    )
                    routeSource?.setGeoJson(viewModel.getTripFeatures())
                    lastTripDistance = tripDistance
                }

                // Update maneuver
                val maneuverId =
                    TrackManager.getInstance()!!.guidance?.tertiaryManeuver?.id
                if (maneuverId != lastManeuverId) {
                    val maneuverSource = getSourceAs<GeoJsonSource>(
                        MapLayerGroup.MapOverlay.ManeuverArrow.label,
                    )
                    maneuverSource?.setGeoJson(
                        if (viewModel.getManeuverPoints().size <= 1) {
                            FeatureCollection.fromFeatures(emptyList())
                        } else {
                            MapFeatures.buildArrowhead(viewModel.getManeuverPoints())
                        },
                    )
                    lastManeuverId = maneuverId
                }
            }
        }
    }

    /**
     * Picks one of three banner states in priority order: compass when off route or at a
     * discontinuity, the current maneuver when one exists, and otherwise hidden. The subtitle is
     * hidden in every state. Each branch ends with updateMapSources, so the overlays stay in step
     * with the banner.
     */
    private fun updateManeuverPanel() {
        if (!isAdded) {
            return
        }

        val trackerMapSubtitle = requireView().findViewById<TextView>(
            R.id.tracker_map_maneuver_subtitle,
        )
        trackerMapSubtitle.visibility = View.GONE

        // Compass state: shown for a discontinuity, or when the view model or the TrackManager is
        // off route.
        if (maneuverViewModel.isDiscontinuity || TrackManager.getInstance()!!.isOffRoute || maneuverViewModel.offRoute) {
            val maneuverBanner = requireView().findViewById<LinearLayout>(
                R.id.tracker_map_maneuver_container,
            )
            maneuverBanner.visibility = View.VISIBLE

            val trackerMapManeuverIcon = requireView().findViewById<ImageView>(
                R.id.tracker_map_maneuver_icon,
            )
            trackerMapManeuverIcon.setImageResource(R.drawable.ic_map_compass_point)

            val trackerMapManeuverIcon2 = requireView().findViewById<ImageView>(
                R.id.tracker_map_maneuver_icon,
            )
            // View.rotation is in degrees, so the value from getDistanceFromTrack() turns the
            // compass icon.
            trackerMapManeuverIcon2.rotation =
                maneuverViewModel.getDistanceFromTrack().toFloat()

            val maneuverPrompt = requireView().findViewById<TextView>(
                R.id.tracker_map_maneuver_prompt,
            )
            // offRouteText is used only when the view model itself is off route. When only
            // TrackManager.isOffRoute or a discontinuity applies, bannerText is used, falling back
            // to distancePrompt when it is null.
            maneuverPrompt.text = if (maneuverViewModel.offRoute) {
                maneuverViewModel.offRouteText
            } else {
                maneuverViewModel.bannerText ?: maneuverViewModel.distancePrompt
            }

            val trackerMapManeuverTitle = requireView().findViewById<TextView>(
                R.id.tracker_map_maneuver_title,
            )
            trackerMapManeuverTitle.text = maneuverViewModel.proceedToDestination

            updateMapSources()
        } else if (maneuverViewModel.currentManeuverId != null) {
            // Valid direction

            val maneuverBanner = requireView().findViewById<LinearLayout>(
                R.id.tracker_map_maneuver_container,
            )
            maneuverBanner.visibility = View.VISIBLE

            val trackerMapManeuverIcon = requireView().findViewById<ImageView>(
                R.id.tracker_map_maneuver_icon,
            )
            trackerMapManeuverIcon.setImageBitmap(maneuverViewModel.currentBitmap)

            val trackerMapManeuverIcon2 = requireView().findViewById<ImageView>(
                R.id.tracker_map_maneuver_icon,
            )
            // The rotation resets to 0 because the compass state may have left this shared icon
            // turned.
            trackerMapManeuverIcon2.rotation = 0f

            val maneuverDistance = requireView().findViewById<TextView>(
                R.id.tracker_map_maneuver_prompt,
            )
            maneuverDistance.text = maneuverViewModel.distancePrompt

            val trackerMapManeuverTitle = requireView().findViewById<TextView>(
                R.id.tracker_map_maneuver_title,
            )
            trackerMapManeuverTitle.text = maneuverViewModel.currentDirection

            updateMapSources()
        } else {
            val maneuverBanner = requireView().findViewById<LinearLayout>(
                R.id.tracker_map_maneuver_container,
            )
            // With no maneuver and no off-route state the banner is hidden.
            maneuverBanner.visibility = View.GONE

            updateMapSources()
        }
    }

    /**
     * The label names the action a tap will take: while tracking, the button offers the overview,
     * and otherwise it offers recentering.
     */
    private fun updateRecenterLabel() {
        if (isTrackingMode()) {
            val trackerMapRecenterButton = requireView().findViewById<Button>(
                R.id.tracker_map_recenter_button,
            )
            trackerMapRecenterButton.text = getString(R.string.tracker_map_button_overview)
        } else {
            val trackerMapRecenterButton = requireView().findViewById<Button>(
                R.id.tracker_map_recenter_button,
            )
            trackerMapRecenterButton.text = getString(R.string.tracker_map_button_recenter)
        }
    }

    /**
     * Destroys the map view and clears the map reference and change keys, so the next view's style
     * gets every source written again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<MapView>(R.id.tracker_mapview)?.onDestroy()
        mapboxMap = null
        lastFeatureCount = 0
        lastTripDistance = 0.0
        lastManeuverId = null
    }

    /**
     * Show and hide transactions do not change the fragment's lifecycle state, so hiding pauses
     * and stops the fragment and its MapView by hand. Showing starts and resumes them, and
     * onResume then refreshes the puck and banner.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            Timber.d("Tracker map hidden")
            onPause()
            super.onStop()

            requireView().findViewById<MapView>(R.id.tracker_mapview).onStop()
        } else {
            Timber.d("Tracker map shown")
            super.onStart()

            requireView().findViewById<MapView>(R.id.tracker_mapview).onStart()
            onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.tracker_mapview).onPause()
        Timber.d("Tracker map paused")
    }

    /**
     * Catches the puck and banner up to the latest TrackManager location, since fixes may have
     * arrived while the map was paused.
     */
    override fun onResume() {
        super.onResume()
        Analytics.logScreenView(
            "tracker-map",
            "TrackerMapFragment",
        )

        requireView().findViewById<MapView>(R.id.tracker_mapview).onResume()
        Timber.d("Tracker map resumed")

        TrackManager.getInstance()!!.apply {
            location.value?.apply {
                updateLocation(this)
                updateManeuverPanel()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        view?.findViewById<MapView>(R.id.tracker_mapview)?.onSaveInstanceState(outState)
    }

    /**
     * The MapView needs host lifecycle events passed to it; start, stop and low memory are
     * forwarded the same way.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.tracker_mapview).onStart()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.tracker_mapview).onStop()
    }

    /**
     * MapView.onCreate must run before anything else uses the map view; the 30 fps cap is set
     * right after it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Create the map view and cap its frame rate
        requireView().findViewById<MapView>(R.id.tracker_mapview)
            .onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.tracker_mapview)
            .setMaximumFps(30)

        // Observe location
        TrackManager.getInstance()!!.apply {
            // The observer is bound to viewLifecycleOwner, so it ends with the view and never
            // outlives mapboxMap being cleared. Each value moves the puck first, then rebuilds the
            // banner.
            location.observe(
                viewLifecycleOwner,
                {
                    updateLocationFromListener(it, true)
                    refreshManeuverPanel()
                },
            )
        }

        requireView().findViewById<LinearLayout>(R.id.tracker_map_maneuver_container).apply {
            // A tap opens the maneuver view only when the host is TrackerActivity; under any other
            // host the tap does nothing.
            setOnClickListener {
                // Show the maneuver view in the tracker activity
                (activity as? TrackerActivity)?.showMapManeuver()
            }
        }

        // Handle map location mode
        requireView().findViewById<Button>(R.id.tracker_map_recenter_button).apply {
            // A tap toggles between views: from tracking it frames the route, otherwise it resumes
            // animated tracking. The label then updates through the camera idle listener once the
            // camera settles.
            setOnClickListener {
                if (isTrackingMode()) {
                    Analytics.logButtonPressed(
                        "tracker-map",
                        "overview",
                    )
                    showRouteOverview()
                } else {
                    Analytics.logButtonPressed(
                        "tracker-map",
                        "resume-navigation",
                    )
                    resumeNavigation()
                }
            }
        }
        // Sets the first label before the map exists; isTrackingMode is false at that point, so
        // the button starts on recenter.
        updateRecenterLabel()

        // Only this basemap's url is read here, as the style to load.
        val basemap = MapBasemap(
            MapBasemap.BasemapIdentifier.NavigationDark,
            R.string.map_basemap_navigation_dark,
            null,
            null,
            EliteTier.None,
            true,
            null,
            null,
            "https://gl-styles.app.example/styles/guidance-dark.json",
            listOf(
                MapAttribution(
                    "© Example Maps",
                    URI("https://app.example"),
                ),
                MapAttribution(
                    "© Mapbox",
                    URI("https://www.mapbox.com/about/maps/"),
                ),
                MapAttribution(
                    "© OpenStreetMap",
                    URI("https://www.openstreetmap.org/about/"),
                ),
            ),
        )
        // On a fresh view mapboxMap is null, so the comparison is unequal and the style loads;
        // onMapReady runs only after setStyle completes.
        if (mapboxMap?.style?.uri != basemap.url) {
            Timber.d("Reloading map style ${basemap.url}")
            // Load the basemap style, then set up the map
            requireView().findViewById<MapView>(R.id.tracker_mapview)
                .getMapAsync { map ->
                    map.setStyle(basemap.url) { onMapReady(map) }
                }
        }

        // If mapboxMap is still null this returns at once; onMapReady writes the sources once the
        // style is ready.
        updateMapSources()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.tracker_mapview).onLowMemory()
    }

    companion object {
        // Markers
        private const val MANEUVER_IMAGE_GRAY = "fph-arrow-gray"
        /**
         * Both arrow image ids are registered on the style in onMapReady.
         */
        private const val MANEUVER_IMAGE_WHITE = "fph-arrow-white"
        /**
         * Zoom level used whenever setLocationCameraMode enters a following mode.
         */
        private const val TRACKING_ZOOM = 15.0
        /**
         * Fraction of the map height used as top padding while tracking; 0.5 gives half the
         * height.
         */
        private const val TRACKING_PERCENTAGE_FROM_TOP = 0.5
    }
}
