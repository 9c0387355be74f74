/*
 * Holds the screen state for one Route: LiveData for its projected path points, snapped markers,
 * loading flag, place and offline download status, plus map FeatureCollections built from the
 * route's coordinates. The init block reads the route's offline region from OfflineManager, seeds
 * pathPoints and place, and launches coroutines to fill in elevations and the place when they are
 * missing. Save, delete and add-to-list log analytics and then write through the repositories in
 * viewModelScope, so pending writes are tied to this view model's lifetime. Download text and
 * state are derived from the latest downloadStatus value, which setOfflineRegion and pauseDownload
 * refresh.
 */
package com.pelnerix.footpath.routes

import android.app.Application
import android.content.Context
import android.graphics.PointF
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.api.toPoint
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.guidance.TrackManager
import com.pelnerix.footpath.map.MapFeatures
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.Place
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.offline.DownloadState
import com.pelnerix.footpath.offline.OfflineManager
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.IndexedPoint
import com.pelnerix.footpath.utils.PlaceFormatter
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date

class RouteDetailsViewModel(
    val route: Route,
    application: Application
) : AndroidViewModel(application) {
    /**
     * Starts as route.screenPoints; having fewer than two of them while the route has at least two
     * coordinates is what triggers updateElevations in init.
     */
    val pathPoints = MutableLiveData<List<PointF>>()
    /**
     * Written only by onLocationChanged with the route points snapped near the user's position.
     */
    val markers: MutableLiveData<List<IndexedPoint>> = MutableLiveData()
    val loadingState = MutableLiveData(false)
    val place = MutableLiveData<Place>()
    /**
     * A null value means no status has been read yet, which getDownloadState reports as
     * NotStarted.
     */
    val downloadStatus = MutableLiveData<OfflineRegionStatus>()

    /**
     * Last location that led to a marker update; while null, the first location is always
     * processed.
     */
    private var lastLocation: Location? = null

    /**
     * Readable inside the module but replaced only through setOfflineRegion, which also attaches
     * the observer.
     */
    internal var offlineRegion: OfflineRegion? = null
        private set
    private var distanceLimit: Double = -1.0

    init {
        // Throws IllegalStateException when OfflineManager.instance is null, so the manager must
        // be set up before this view model is built.
        val offlineManager = OfflineManager.instance ?: throw IllegalStateException("OfflineManager must be initialized")
        setOfflineRegion(offlineManager.getRegionForRoute(route))

        pathPoints.value = route.screenPoints
        place.value = route.place
        // For example, 50 coordinates with empty screenPoints starts elevation loading; a
        // single-coordinate route never does.
        if (route.coordinates.size >= 2 && pathPoints.value.orEmpty().size < 2) {
            // The !! relies on loadingState having been created with false.
            if (!loadingState.value!!) {
                viewModelScope.launch { updateElevations() }
            }
        }
        // The place lookup uses the first coordinate, so a route with no coordinates keeps its
        // empty place.
        if (route.place.isEmpty) {
            val originalLocation = route.coordinates.firstOrNull()
            if (originalLocation != null) {
                viewModelScope.launch { updatePlace(originalLocation) }
            }
        }
    }

    /**
     * With a non-null region a RouteDownloadObserver bound to this view model is attached; with
     * null none is, but the status refresh still runs.
     */
    internal fun setOfflineRegion(offlineRegion: OfflineRegion?) {
        this.offlineRegion = offlineRegion
        if (offlineRegion != null) {
            val observer = RouteDownloadObserver(this, offlineRegion)
            offlineRegion.setObserver(observer)
        }
        viewModelScope.launch { updateDownloadStatus() }
    }

    /**
     * lineStrings holds only route.coordinates, so the result has one feature with index 0 when
     * there are at least two coordinates, and none otherwise.
     */
    fun buildRouteLines(): FeatureCollection {
        val lineStrings = listOf(route.coordinates)
        val includeDiff = distanceLimit > 0

        val features = arrayListOf<Feature>()
        for ((index, line) in lineStrings.withIndex()) {
            if (line.size >= 2) {
                val properties = JsonObject()
                properties.addProperty("index", index)
                features.add(Feature.fromGeometry(LineString.fromLngLats(line), properties))
            }
        }
        return FeatureCollection.fromFeatures(features)
    }

    /**
     * Saved routes log RouteEdit with their ages in seconds, others log RouteSave from import; the
     * write then runs only if the route is saved or forceSave is true, so an unsaved route with
     * forceSave false is logged but not written.
     */
    fun saveRoute(forceSave: Boolean) {
        if (route.isSaved) {
            val eventDate = Date()
            Analytics.logEvent(
                Analytics.AnalyticsEvent.RouteEdit,
                mapOf(
                    "time_since_creation"
                        to eventDate.secondsSince(route.createdAt),
                    "time_since_update"
                        to eventDate.secondsSince(route.updatedAt)
                )
            )
        } else {
            Analytics.logEvent(
                Analytics.AnalyticsEvent.RouteSave,
                mapOf("source" to "import")
            )
        }
        if (route.isSaved || forceSave) {
            viewModelScope.launch(Dispatchers.Main) {
                // The sync time is stamped and deletedAt is cleared before the route is written.
                route.locallyModifiedAt = Date()
                route.deletedAt = null
                RouteRepository.getInstance()!!.saveRoute(route)
            }
        }
    }

    /**
     * Each track path with at least two points becomes a feature tagged with its position in the
     * paths list; no TrackManager, tracker or track yields an empty collection.
     */
    fun getGuidanceTrackFeatures(): FeatureCollection {
        val features = arrayListOf<Feature>()
        val lineStrings = TrackManager.getInstance()?.tracker?.track?.paths ?: emptyList()
        for ((index, line) in lineStrings.withIndex()) {
            if (line.size >= 2) {
                val properties = JsonObject()
                properties.addProperty("index", index)
                features.add(Feature.fromGeometry(LineString.fromLngLats(line), properties))
            }
        }
        return FeatureCollection.fromFeatures(features)
    }

    fun getElevationFeatures(): FeatureCollection {
        // Wraps the route's coordinates as a single line for MapFeatures.buildTurnaroundMarkers.
        return MapFeatures.buildTurnaroundMarkers(listOf(route.coordinates))
    }

    /**
     * Unsaved routes are ignored entirely; saved ones are logged and then soft-deleted through the
     * repository.
     */
    fun deleteRoute() {
        if (route.isSaved) {
            val eventDate = Date()
            Analytics.logEvent(
                Analytics.AnalyticsEvent.RouteDelete,
                mapOf(
                    "time_since_creation"
                        to eventDate.secondsSince(route.createdAt),
                    "time_since_update"
                        to eventDate.secondsSince(route.updatedAt)
                )
            )
            viewModelScope.launch(Dispatchers.Main) {
                RouteRepository.getInstance()!!.softDeleteRoute(route)
            }
        }
    }

    fun getDistanceText(): String {
        val formatter: DistanceFormatter = DistanceFormatter(context)
        // Activities that use nautical units show them unless the user picked a unit
        if (route.activityType.profile.nautical
            && PreferenceManager.getDefaultSharedPreferences(context)
                .getString("fph_units", "system")
                .let { unitName ->
                    DistanceUnit.values().firstOrNull { it.value == unitName }
                } == null
        ) {
            formatter.unitSystem = DistanceUnit.NAUTICAL
        }
        return formatter.formatDistance(route.elevationStats.distance)
    }

    /**
     * The link row carries both ids and the route object itself.
     */
    fun addToList(list: com.pelnerix.footpath.models.List) {
        val listRoute = ListRoute()
        listRoute.listId = list.uuid
        listRoute.routeId = route.routeId
        listRoute.route = route
        // locallyModifiedAt is set before the transaction is launched, so the list carries the new
        // timestamp when it is saved.
        list.locallyModifiedAt = Date()

        viewModelScope.launch {
            // Both writes run in one Room transaction, so the link and the updated list are
            // committed together or not at all.
            AppDatabaseHolder.instance!!.database.withTransaction {
                ListRouteRepository.instance!!.saveListRoute(listRoute)
                ListRepository.getInstance()!!.saveList(list)
            }
        }
    }

    /**
     * Progress is 100 times completed over required, truncated: 37 of 120 resources gives 30.83
     * and shows "30"; a negative required count shows 0.
     */
    fun getDownloadButtonText(): String {
        return when (getDownloadState()) {
            DownloadState.NotStarted ->
                context.getString(R.string.route_details_download_button_not_started)
            DownloadState.InProgress -> {
                // InProgress and Paused come only from a non-null downloadStatus.value, which the
                // !! depends on.
                val downloadStatus = downloadStatus.value!!

                val progress =
                    if (downloadStatus.requiredResourceCount >= 0)
                        100.0 * downloadStatus.completedResourceCount /
                                downloadStatus.requiredResourceCount
                    else 0.0

                String.format(
                    context.getString(R.string.route_details_download_button_in_progress),
                    progress.toInt().toString()
                )
            }
            DownloadState.Paused -> {
                val downloadStatus = downloadStatus.value!!

                val progress =
                    if (downloadStatus.requiredResourceCount >= 0)
                        100.0 * downloadStatus.completedResourceCount /
                                downloadStatus.requiredResourceCount
                    else 0.0

                String.format(
                    context.getString(R.string.route_details_download_button_paused),
                    progress.toInt().toString()
                )
            }
            DownloadState.Complete ->
                context.getString(R.string.route_details_download_button_complete)
        }
    }

    fun getDownloadState(): DownloadState {
        val downloadStatus = downloadStatus.value
        // Order matters: null first, then completion wins over the region's state, and any
        // incomplete state other than STATE_ACTIVE counts as Paused.
        return when {
            downloadStatus == null ->
                DownloadState.NotStarted
            downloadStatus.isComplete -> DownloadState.Complete
            downloadStatus.downloadState == OfflineRegion.STATE_ACTIVE ->
                DownloadState.InProgress
            else -> DownloadState.Paused
        }
    }

    fun getLabelFeatures(): FeatureCollection {
        // Marker units follow the current unit setting read from context.
        val units = DistanceUnit.getCurrentUnits(context)
        return MapFeatures.buildMileMarkers(
            listOf(route.coordinates), context, units, -1.0
        )
    }

    fun getSurfaceFeatures(): FeatureCollection {
        return MapFeatures.buildStartFinishMarkers(listOf(route.coordinates), context)
    }

    fun onLocationChanged(location: Location) {
        // Location.distanceTo is in meters, so moves under 10 m are skipped; with no last location
        // the elvis gives 11f and the update goes through.
        if (lastLocation?.distanceTo(location) ?: 11f < 10f) {
            return
        }

        val geoLines = GeoLines
        // Snaps against the whole route with a radius of 400.0.
        markers.value = geoLines.snapWithinRadius(location.toPoint(), route.coordinates, 400.0)
        // Updated only after a processed update, so later distances are measured from the last
        // processed fix and small moves can add up to pass the 10 m check.
        lastLocation = location;
    }

    fun getPlaceName(): String? {
        return PlaceFormatter(context).formatPlace(route.place)
    }

    /**
     * Detaches the observer set in setOfflineRegion so region callbacks stop reaching this view
     * model.
     */
    fun clearOfflineRegionListener() {
        offlineRegion?.setObserver(null)
    }

    fun pauseDownload() {
        // Pausing refreshes downloadStatus right away; resumeDownload does not refresh it itself.
        offlineRegion?.setDownloadState(OfflineRegion.STATE_INACTIVE)
        viewModelScope.launch { updateDownloadStatus() }
        Timber.d("Download paused")
    }

    fun resumeDownload() {
        offlineRegion?.setDownloadState(OfflineRegion.STATE_ACTIVE)
        Timber.d("Download resumed")
    }

    /**
     * Uses the application context, so formatters and string lookups do not depend on any
     * Activity.
     */
    val context: Context get() = getApplication<Application>().applicationContext

    fun getRouteDescription(): String {
        return route.displayReadyTitle(context)
    }


    fun getProfileFeatures(): FeatureCollection {
        // Passes both the geographic coordinates and the projected screen points to
        // buildElevationGrades.
        return MapFeatures.buildElevationGrades(route.coordinates, route.screenPoints)
    }
}
