/*
 * Keeps the state of a route editor: the route being drawn, its undo and redo history, the
 * drawing, erasing and snapping toggles, and map features built from the route, mostly as LiveData
 * for a view to observe. Each edit builds a new coordinate list and appends it as an UndoState
 * through applyUndoStates, which rebuilds route from the last state and resets elevations, search
 * results, nearby points and the suggested title. When snapping applies, the edit runs in a
 * coroutine kept in currentJob that calls RoutingService.snap, and joinSegments stitches the
 * snapped piece to the rest. If cancelJob interrupts that call, the raw drawn line is used
 * instead. New edits empty the redo list, and undo refills it.
 */
package com.pelnerix.footpath.editor

import android.app.Application
import android.content.Context
import android.graphics.PointF
import android.location.Location
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.ElevationService
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.RoutingService
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.toPoint
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.guidance.TrackManager
import com.pelnerix.footpath.map.MapFeatures
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.Place
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.RouteType
import com.pelnerix.footpath.models.SearchResult
import com.pelnerix.footpath.models.TravelMode
import com.pelnerix.footpath.models.UndoState
import com.pelnerix.footpath.utils.ConnectivityLiveData
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.IndexedPoint
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * An AndroidViewModel, so it outlives configuration changes and reaches resources through the
 * application rather than through an activity.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context, so holding it here does not tie the view model to an activity.
     */
    val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Edited apart from route and copied onto it only in saveRoute, because applyUndoStates
     * replaces route without carrying the name over.
     */
    var routeName: String? = null
    /**
     * Replaced by a fresh Route on every history change, which keeps only the routeId, so a
     * reference to an older route object does not see later edits.
     */
    var route: Route = Route()
        private set

    private val connectivity = ConnectivityLiveData(context)

    /**
     * The last entry holds the coordinates currently shown, and an empty list means an empty
     * route; the non-null initial lists are what the !! reads below rely on.
     */
    val undoStates = MutableLiveData<List<UndoState>>(emptyList())
    /**
     * The last entry is the state that redo restores next.
     */
    val redoStates = MutableLiveData<List<UndoState>>(emptyList())

    val drawingEnabled = MutableLiveData(false)
    val erasing = MutableLiveData(false)
    val snapEnabled = MutableLiveData(true)

    val activity = MutableLiveData(ActivityType.getSelected(context))

    /**
     * Null until updateElevations fills it, and set back to null by applyUndoStates whenever the
     * route changes.
     */
    val elevations = MutableLiveData<List<PointF>?>()
    /**
     * Points of the route within 400 of the last known location, recomputed on each route change
     * and on each location move of at least 10 m.
     */
    val nearbyRoutes = MutableLiveData<List<IndexedPoint>>()

    /**
     * Stays 0 until setBufferDistance is called, and with 0 joinSegments never cuts a reversal
     * spike.
     */
    private var bufferDistance = 0.0

    /**
     * True while a snap or erase coroutine is running.
     */
    val processing = MutableLiveData(false)
    val elevationsLoading = MutableLiveData(false)
    /**
     * The most recent snap or erase coroutine; cancelJob cancels it, and the coroutine clears the
     * reference itself when it ends.
     */
    private var currentJob: Job? = null

    /**
     * Set to true once an edit closes the loop; nothing in this class sets it back to false.
     */
    val routeFinished = MutableLiveData(false)
    /**
     * Updated only by onLocationChanged, and only after a move of at least 10 m.
     */
    private var lastLocation: Location? = null
    /**
     * Null means the place is not known yet, and applyUndoStates then starts a lookup from the
     * first point.
     */
    private var place: Place? = null

    /**
     * Text for the view to show once; null means nothing to show.
     */
    val toastMessage = MutableLiveData<String?>(null)

    /**
     * Cleared by applyUndoStates, so results vanish as soon as the route changes.
     */
    private val searchResults = MutableLiveData<List<SearchResult>?>()

    private val distanceFormatter = DistanceFormatter(context)

    val points: List<Point>
        get() = route.coordinates

    val distance: Double
        get() = route.elevationStats.distance

    val isLoopClosed: Boolean
        get() {
            // Closed means more than two points, a total length over 25 m and ends less than 25 m
            // apart; e.g. three points spanning 300 m whose first and last points are 10 m apart
            // count as closed.
            if (points.count() <= 2 || distance <= 25.0) return false
            val first = points.first()
            val last = points.last()
            return TurfMeasurement.distance(first, last, "meters") < 25.0
        }

    /**
     * Combines the points with the fetched elevations, using an empty list while elevations are
     * unknown.
     */
    val elevationFeatures: FeatureCollection
        get() = MapFeatures.buildElevationGrades(points, elevations.value ?: emptyList())

    /**
     * Redo shows whenever something can be redone.
     */
    val redoVisibility
        get() = if (redoStates.value!!.isNotEmpty()) View.VISIBLE else View.GONE

    /**
     * Shown as soon as the history holds one state, including the single state left after the
     * first edit.
     */
    val undoVisibility
        get() = if (undoStates.value!!.isEmpty()) View.GONE else View.VISIBLE

    val distanceText: String
        get() {
            // A nautical activity profile overrides the user's unit choice, so the formatter's
            // units are set again on every read.
            distanceFormatter.unitSystem = if (route.activityType.profile.nautical) DistanceUnit.NAUTICAL else DistanceUnit.getCurrentUnits(context)
            return distanceFormatter.formatDistance(distance)
        }

    /**
     * Null until updateSuggestedTitle gets a title, and reset to null on each route change so a
     * new one can be fetched.
     */
    val suggestedTitle = MutableLiveData<String?>(null)

    // Buffer in meters used when trimming overlapping ends of joined segments.
    fun setBufferDistance(meters: Double) {
        bufferDistance = meters
    }

    /**
     * Concatenates the three lists, then makes two passes: the first removes each point lying
     * under 2 m from its predecessor, and the second, limited to a window that starts near the end
     * of before, removes further near-duplicates and cuts back-and-forth spikes shorter than twice
     * bufferDistance.
     */
    private fun joinSegments(
            before: List<Point>,
            current: List<Point>,
            after: List<Point>
    ): List<Point> {
        // With nothing to insert the neighbours are simply concatenated, with no duplicate or
        // spike removal.
        if (current.isEmpty()) return before + after

        // Example: bufferDistance 20 gives a 40 m overlap, so only reversal spikes shorter than 40
        // m are cut.
        val overlapMeters = bufferDistance * 2
        val geo = GeoLines
        val beforeLen = geo.lineLength(before)

        // Start of the trailing overlap of before; e.g. a 500 m before and a 40 m overlap give 460
        // m, and the index of the point found there starts the second pass.
        val remove = max(0.0, beforeLen - overlapMeters)
        val beforeIndex = geo.pointAlongLine(before, remove)?.index ?: 0

        // Index in after of the point overlapMeters from its start, or 0 when none is found.
        val afterIndex = geo.pointAlongLine(after, overlapMeters)?.index ?: 0

        // First pass covers the whole joined list.
        var current = (before + current + after).toMutableList()
        var i = 1
        while (i < current.size) {
            val c1 = current[i-1]
            val c2 = current[i]
            val distance = TurfMeasurement.distance(c1, c2, "meters")
            // After a removal i stays put, so the next point is compared with the same
            // predecessor.
            if (distance < 2.0) {
                Timber.d("found duplicate $i")
                current.removeAt(i)
                continue
            }
            i += 1
        }
        // Second pass starts just past the start of the trailing overlap in before.
        i = beforeIndex + 1
        // The bound keeps i + 1 inside the list, since afterIndex is never negative.
        while (i < current.size - (afterIndex + 1)) {
            val c1 = current[i-1]
            val c2 = current[i]
            val c3 = current[i+1]
            val distance = geo.distanceMeters(c1, c2)
            if (distance < 2.0) {
                Timber.d("found duplicate $i")
                current.removeAt(i)
                continue
            }
            val bearing1 = geo.bearing(c1, c2)
            val bearing2 = geo.bearing(c2, c3)
            // Kotlin's % keeps the sign of the dividend, so abs is taken afterwards; bearings 90
            // and -90 give 180, which counts as a reversal.
            val headingDiff = abs((bearing1 - bearing2) % 360.0)
            // Cut out back-and-forth spikes shorter than the overlap distance.
            if (abs(headingDiff - 180) < 2.0) {
                Timber.d("found reversal $i")
                var distance = 0.0
                var radius = 1
                // Grows a radius around the tip at i while the points radius steps before and
                // after it lie within 2 m of each other, adding the outbound segment lengths to
                // distance.
                while (i + radius < current.size && i - radius >= 0) {
                    val c1 = current[i + radius - 1]
                    val c0 = current[i - radius]
                    val c2 = current[i + radius]
                    val extended = distance + TurfMeasurement.distance(c1, c2, "meters")
                    if (TurfMeasurement.distance(c0, c2, "meters") < 2.0) {
                        radius += 1
                        distance = extended
                        continue
                    }
                    break
                }
                // Example: if radius 1 and 2 mirror and radius 3 does not, radius ends as 1 and
                // points i-1 to i+1 are cut. The mirrored pair at radius 2 becomes adjacent, and
                // the duplicate check at the top of the loop removes one of them after i is
                // stepped back. With no mirror at all radius becomes 0 and only the tip is cut.
                radius -= 2
                radius = max(0, radius)
                Timber.d("reversal distance %d %1.0fm / %1.0fm".format(radius, distance, overlapMeters))
                // Spikes at least as long as the overlap are treated as intended and kept.
                if (distance < overlapMeters) {
                    current = (current.subList(0, i-radius) + current.subList(i+radius+1, current.size)).toMutableList()
                    i -= radius
                } else {
                    i += 1
                }
            } else {
                i += 1
            }
        }
        return current
    }

    /**
     * Fills the message into the localized editor_error_toast pattern.
     */
    private fun formatErrorMessage(error: Error): String {
        val pattern = context.getString(R.string.editor_error_toast)
        return String.format(pattern, error.localizedMessage)
    }

    /**
     * With no known location the list is emptied rather than left stale.
     */
    private fun updateNearbyRoutes() {
        lastLocation?.let {
            nearbyRoutes.value = GeoLines.snapWithinRadius(
                    point = it.toPoint(),
                    line = route.coordinates,
                    radius = 400.0
            )
        } ?: run {
            nearbyRoutes.value = emptyList()
        }
    }

    /**
     * Only ever turns routeFinished on, and asks for a title when it does.
     */
    private fun checkIfFinished() {
        Timber.d("Check if finished: $isLoopClosed")
        if (isLoopClosed) {
            routeFinished.value = true
            updateSuggestedTitle()
        }
    }

    /**
     * Skips the write when drawing is already off, so observers get no repeated false.
     */
    private fun disableDrawing() {
        if (drawingEnabled.value == false) return
        drawingEnabled.value = false
    }

    /**
     * Copies the name, the selected activity and a modification time onto route before saving;
     * throws IllegalStateException when the repository was not initialized.
     */
    suspend fun saveRoute() {
        route.name = routeName
        route.activityType = activity.value!!
        route.locallyModifiedAt = Date()
        // A share marks an unsaved route deleted (deletedAt); saving clears it, as route details does.
        route.deletedAt = null

        val repository = RouteRepository.getInstance()
                ?: throw IllegalStateException("RouteRepository must be initialized")
        repository.saveRoute(route)
    }

    /**
     * Stores the choice for later sessions and updates both route and the LiveData, since
     * applyUndoStates copies activity.value onto each new route.
     */
    fun setActivityType(activityType: ActivityType) {
        route.activityType = activityType
        ActivityType.saveSelected(activityType, context)
        activity.value = activityType
    }

    /**
     * Drops the reference to the finished coroutine so cancelJob has nothing left to cancel.
     */
    fun clearJob(job: Job?) {
        currentJob = null
    }

    /**
     * The field keeps null, which makes applyUndoStates look the place up, while the route always
     * gets a Place object.
     */
    fun setPlace(place: Place?) {
        this@EditorViewModel.place = place
        route.place = place ?: Place()
    }

    fun setSearchResults(results: List<SearchResult>) {
        searchResults.value = results
    }

    /**
     * Works on the passed route, not on this.route. It returns the registration error or the
     * upload error, whichever comes first, or null after a successful upload; throws
     * IllegalStateException when AuthManager was not initialized.
     */
    suspend fun shareRoute(route: Route): ErrorResponse? {
        if (!route.isSaved) {
            route.deletedAt = Date()
            route.isSaved = false
        }

        val authManager = AuthManager.getInstance()
                ?: throw IllegalStateException("AuthManager must be initialized")
        val error = authManager.guardRegistered()
        if (error != null) {
            Timber.d("share route, unable to login: ${error.error}")
            return error
        }
        val (file, response) = FootpathApiRepository.getInstance().uploadRoute(route)
        if (response != null) {
            Timber.d("share route, unable to upload: ${response.error}")
            return response
        }

        Timber.d("uploaded route")
        return null
    }

    /**
     * Rebuilds the history as four growing slices of the loaded route so that undo steps back
     * through it; e.g. a 4 km route gives states ending at 1, 2 and 3 km plus the full route. It
     * then copies the name, id, activity and place.
     */
    fun loadRoute(route: Route, source: String) {
        val geo = GeoLines
        val length = geo.lineLength(route.coordinates)
        redoStates.value = emptyList()
        // Undo history steps back through growing slices of the loaded route.
        applyUndoStates(listOf(
                UndoState(geo.sliceLine(route.coordinates, 0.0, length * 0.25), false),
                UndoState(geo.sliceLine(route.coordinates, 0.0, length * 0.5), false),
                UndoState(geo.sliceLine(route.coordinates, 0.0, length * 0.75), false),
                UndoState(route.coordinates, false)
        ))
        routeName = route.name
        this.route.routeId = route.routeId
        activity.value = route.activityType
        setPlace(route.place)
    }

    /**
     * Replaces the points selected by range with a drawn line. Example: with 10 points and range
     * 3..6, before is points 0 to 2 and after is points 6 to 9, so point 6 stays. A range starting
     * at 0 leaves before empty, and one ending at 0 or past the size leaves after empty.
     */
    fun replaceCoordinates(replacementLine: List<Point>, range: IntRange, mapZoom: Double) {
        var before: List<Point> = emptyList()
        var after: List<Point> = emptyList()

        val routePoints = this@EditorViewModel.points
        val routeSize = routePoints.size
        val geo = GeoLines
        val replaceDist = geo.lineLength(replacementLine).toInt()
        val routeDist = geo.lineLength(routePoints).toInt()

        if (range.first in 1 until routeSize) {
            before = routePoints.subList(0, range.first)
            geo.lineLength(before)
        }
        if (range.last in 1..routeSize) {
            after = routePoints.subList(range.last, routePoints.size)
            geo.lineLength(after)
        }

        // Joins the raw drawn line without snapping or cleanup and stores it as an unsnapped
        // state.
        fun finish() {
            disableDrawing()
            val current = before + replacementLine + after
            redoStates.value = emptyList()
            applyUndoStates(undoStates.value!! + listOf(UndoState(current, false)))
        }

        // Snaps only when the toggle is on and the activity has a routing mode; otherwise the raw
        // line is used at once.
        if (snapEnabled.value!! && activity.value!!.profile.routing != TravelMode.None) {
            currentJob = viewModelScope.launch {
                processing.value = true
                var points2 = listOf<Point>()
                try {
                    // Both ends are snapped so the new piece meets before and after.
                    val (response, error) = RoutingService.getInstance().snap(replacementLine, activity.value!!, mapZoom, snapFirst = true, snapLast = true)
                    // An error only shows a toast; when no response comes with it, no state is
                    // added and drawing stays on.
                    error?.let {
                        val message = it.errors?.entries?.joinToString("\n") { it.value.msg } ?: it.error
                        Timber.e("EditorViewModel.replace() response not successful [${it.code}]: $message")
                        toastMessage.value = formatErrorMessage(Error(message))
                    }
                    response?.let {
                        // An empty decoded line falls back to the raw drawn line.
                        points2 = it.decodePoints() ?: listOf()
                        if (!points2.isEmpty()) {
                            val current = joinSegments(before = before, current = points2, after = after)
                            disableDrawing()
                            redoStates.value = emptyList()
                            applyUndoStates(undoStates.value!! + listOf(UndoState(current, false)))
                        } else {
                            finish()
                        }
                    }
                    Analytics.logEventWithMessage(
                            Analytics.AnalyticsEvent.RouteEditorSegmentEdit,
                            message = error?.error,
                            mapOf(
                                    "start_progress" to 0,
                                    "end_progress" to 0,
                                    "count" to replacementLine.size,
                                    "draw_distance" to geo.lineLength(replacementLine).toInt(),
                                    "snap_distance" to geo.lineLength(points2).toInt(),
                                    "zoom_level" to mapZoom
                            ))
                } catch (error: CancellationException) {
                    // Sums the raw line segment by segment in metres for the analytics event.
                    var drawingDistance = 0.0
                    if (replacementLine.count() >= 2) {
                        val coords = LineString.fromLngLats(replacementLine).coordinates()
                        var lastPoint =  coords[0]
                        for (point in coords.subList(1, coords.size)) {
                            val currentPoint = point
                            val segment = TurfMeasurement.distance(lastPoint, currentPoint, "meters")
                            drawingDistance += segment
                            lastPoint = currentPoint
                        }
                    }
                    Analytics.logEvent(
                            Analytics.AnalyticsEvent.RouteEditorSegmentEdit,
                            mapOf(
                                    "start_progress" to 0,
                                    "end_progress" to 0,
                                    "count" to replacementLine.size,
                                    "draw_distance" to drawingDistance.toInt(),
                                    "snap_distance" to 0,
                                    "zoom_level" to mapZoom
                            ))
                    finish()
                }
                // Runs after both the normal and the cancelled path, so the progress flag is
                // cleared in either case.
                processing.value = false
                clearJob(null)
            }
        } else {
            finish()
            Analytics.logEvent(
                    Analytics.AnalyticsEvent.RouteEditorSegmentEdit,
                    mapOf(
                            "start_progress" to 0,
                            "end_progress" to 0,
                            "count" to replacementLine.size,
                            "draw_distance" to geo.lineLength(replacementLine).toInt(),
                            "snap_distance" to 0,
                            "zoom_level" to mapZoom
                    ))
        }
    }

    /**
     * Every history change passes through here: it builds a fresh Route from the last state,
     * keeping the routeId, the current activity and the place, and clears the data derived from
     * the old shape. The history LiveData is written last, so observers of it read the new route.
     */
    fun applyUndoStates(undoStates: List<UndoState>) {
        route = Route().also { it.routeId = route.routeId }
        route.coordinates = undoStates.lastOrNull()?.coordinates ?: listOf()
        route.activityType = activity.value!!
        route.place = place ?: Place()

        elevations.value = null
        searchResults.value = null

        points.firstOrNull()?.let {
            if (place == null) {
                // Looks up the place from the first point in the background, only while no place
                // is known.
                viewModelScope.launch { updatePlaceCoroutine(this@EditorViewModel, it) }
            }
        } ?: run {
            // An empty route also forgets its place.
            setPlace(null)
        }

        updateNearbyRoutes()
        suggestedTitle.value = null
        this.undoStates.value = undoStates
    }

    /**
     * Appends a reversed copy; e.g. A, B, C becomes A, B, C, C, B, A. The turning point stays
     * doubled because no joinSegments pass runs, and since the ends meet, checkIfFinished usually
     * marks the loop closed.
     */
    fun addOutAndBack() {
        if (points.count() < 2) return

        val coordinates = points
        val current = coordinates + coordinates.reversed()
        redoStates.value = emptyList()
        applyUndoStates(undoStates.value!! + listOf(UndoState(current, false)))

        checkIfFinished()

        var drawingDistance = 0.0
        if (coordinates.count() >= 2) {
            val coords = LineString.fromLngLats(coordinates).coordinates()
            var lastPoint =  coords[0]
            for (point in coords.subList(1, coords.size)) {
                val currentPoint = point
                val segment = TurfMeasurement.distance(lastPoint, currentPoint, "meters")
                drawingDistance += segment
                lastPoint = currentPoint
            }
        }

        Analytics.logEvent(
                Analytics.AnalyticsEvent.RouteEditorSegmentDraw,
                mapOf(
                        "count" to coordinates.size,
                        "source" to "out-and-back",
                        "draw_distance" to drawingDistance.toInt(),
                        "snap_distance" to -1,
                        "zoom_level" to -1
                ))
    }

    /**
     * The new line starts and ends at the snapped point, which lies on the segment that starts at
     * startPoint.index: the points after it, then those up to it. joinSegments drops a point that
     * nearly repeats the snapped one.
     */
    fun reanchorRoute(coordinate: Point) {
        // Example: points P0 to P5 with the snap on segment 2 give S, P3, P4, P5, P0, P1, P2, S.
        // When the route is closed, P5 and P0 lie within 2 m, so joinSegments keeps only one of
        // them.
        val route = this.points
        GeoLines.snapToLineRange(coordinate, route)?.let { startPoint ->
            val after = route.slice(0..startPoint.index)
            val before = route.slice(startPoint.index + 1..route.lastIndex)
            val current = listOf(startPoint.point) + before + after + listOf(startPoint.point)
            val newUndo = joinSegments(current = current, before = listOf(), after = listOf())
            redoStates.value = emptyList()
            applyUndoStates(undoStates.value!! + listOf(UndoState(newUndo, false)))
        }
    }

    /**
     * Empties both histories, so the reset cannot be undone, and forgets the name and place.
     */
    fun resetRoute() {
        redoStates.value = emptyList()
        applyUndoStates(emptyList())
        routeName = null
        setPlace(null)
    }

    /**
     * Moves the last redo state onto the end of the history and applies it.
     */
    fun redo() {
        val undoStates = redoStates.value!!.toMutableList()
        if (!undoStates.isEmpty()) {
            val state = undoStates.removeAt(undoStates.count() - 1)
            redoStates.value = undoStates
            applyUndoStates(this.undoStates.value!! + listOf(state))

            Analytics.logEvent(Analytics.AnalyticsEvent.RouteEditorActionsRedo, null)
        }
    }

    /**
     * Added as a new state, so undo restores the original direction.
     */
    fun reverseRoute() {
        val coordinates = this.points
        if (coordinates.count() < 2) return

        redoStates.value = emptyList()
        applyUndoStates(undoStates.value!! + listOf(UndoState(coordinates.reversed(), false)))

        var drawingDistance = 0.0
        if (coordinates.count() >= 2) {
            val coords = LineString.fromLngLats(coordinates).coordinates()
            var lastPoint =  coords[0]
            for (point in coords.subList(1, coords.size)) {
                val currentPoint = point
                val segment = TurfMeasurement.distance(lastPoint, currentPoint, "meters")
                drawingDistance += segment
                lastPoint = currentPoint
            }
        }

        Analytics.logEvent(
                Analytics.AnalyticsEvent.RouteEditorSegmentDraw,
                mapOf(
                        "count" to coordinates.size,
                        "source" to "reverse",
                        "draw_distance" to drawingDistance.toInt(),
                        "snap_distance" to -1,
                        "zoom_level" to -1
                ))
    }

    /**
     * A two-point line from the route's end to the tapped point; on an empty route both points are
     * the tapped coordinate.
     */
    fun addCoordinate(coordinate: Point, mapZoom: Double, source: String) {
        val coordinates = listOf(points.lastOrNull() ?: coordinate, coordinate)
        addCoordinates(coordinates, mapZoom, false, false, source)
    }

    /**
     * Appends line to the current points. Unlike replaceCoordinates, snapping here depends only on
     * the toggle and not on the activity's routing mode. A snapped result is stored with snapped =
     * true; the next call reads that flag so the start of its line is snapped only when the
     * previous segment was snapped and forceSnap is set.
     */
    fun addCoordinates(line: List<Point>, mapZoom: Double, forceSnap: Boolean, isForced: Boolean,
                       source: String) {
        val geo = GeoLines
        val hadSnapped = undoStates.value?.lastOrNull()?.snapped ?: false
        val previousPoints = this.points
        // The raw path keeps the repeated join point, because only the snapped path goes through
        // joinSegments.
        val current = previousPoints + line

        fun finish() {
            disableDrawing()
            redoStates.value = emptyList()
            applyUndoStates(undoStates.value!! + listOf(UndoState(current, false)))
            checkIfFinished()
        }

        if (!snapEnabled.value!!) {
            finish()
        } else {
            currentJob = viewModelScope.launch {
                processing.value = true
                var newPoints = listOf<Point>()
                try {
                    val (response, error) = RoutingService.getInstance().snap(
                            points = line, activity = activity.value!!,
                            zoom = mapZoom, snapFirst = hadSnapped && forceSnap,
                            snapLast = isForced)
                    response?.let {
                        newPoints = it.decodePoints() ?: listOf()
                        if (!newPoints.isEmpty()) {
                            val afterPoints = listOf<Point>()
                            // Passing the earlier points as before lets joinSegments drop the
                            // repeated join point and trim spikes at the seam.
                            val current = joinSegments(current = newPoints, before = previousPoints,
                                    after = afterPoints)
                            disableDrawing()
                            redoStates.value = emptyList()
                            applyUndoStates(undoStates.value!! + listOf(UndoState(current, true)))
                            checkIfFinished()
                        } else {
                            finish()
                        }
                    }
                    // Errors are reported after any response is applied, so a partial success
                    // still shows a toast.
                    error?.let {
                        val message = it.errors?.entries?.joinToString("\n") { it.value.msg } ?: it.error
                        Timber.e("EditorViewModel.add() response not successful [${it.code}]: $message")
                        toastMessage.value = formatErrorMessage(Error(message))
                    }

                    Analytics.logEventWithMessage(
                            Analytics.AnalyticsEvent.RouteEditorSegmentDraw,
                            message = error?.error,
                            mapOf(
                                    "count" to line.size,
                                    "source" to source,
                                    "draw_distance" to geo.lineLength(line).toInt(),
                                    "snap_distance" to geo.lineLength(newPoints).toInt(),
                                    "zoom_level" to mapZoom
                            ))
                } catch (error: CancellationException) {
                    finish()
                    var drawingDistance = 0.0
                    if (line.count() >= 2) {
                        val coords = LineString.fromLngLats(line).coordinates()
                        var lastPoint =  coords[0]
                        for (point in coords.subList(1, coords.size)) {
                            val currentPoint = point
                            val segment = TurfMeasurement.distance(lastPoint, currentPoint, "meters")
                            drawingDistance += segment
                            lastPoint = currentPoint
                        }
                    }
                    Analytics.logEvent(
                            Analytics.AnalyticsEvent.RouteEditorSegmentDraw,
                            mapOf(
                                    "count" to line.size,
                                    "source" to source,
                                    "draw_distance" to drawingDistance.toInt(),
                                    "snap_distance" to 0,
                                    "zoom_level" to mapZoom
                            ))
                }
                processing.value = false
                clearJob(null)
            }
        }
    }

    /**
     * The line runs from the route's last point. When the route is empty it runs from the device
     * location, and with neither it is the lone coordinate.
     */
    fun addPoint(coordinate: Point, location: Location?, mapZoom: Double, source: String) {
        val points = mutableListOf(coordinate)

        if (!this.points.isEmpty()) {
            // The new point is joined to the route's current end.
            points.add(0, this.points.last())
        } else if (location != null) {
            points.add(0, location.toPoint())
        }
        addCoordinates(points, mapZoom, false, false, source)
    }

    /**
     * Moves the last state to the redo list and applies what remains; undoing the only state
     * leaves an empty route.
     */
    fun undo() {
        val undoStates = this.undoStates.value!!.toMutableList()
        if (!undoStates.isEmpty()) {
            val state = undoStates.removeAt(undoStates.count() - 1)
            redoStates.value = redoStates.value!! + listOf(state)
            applyUndoStates(undoStates)

            Analytics.logEvent(Analytics.AnalyticsEvent.RouteEditorActionsUndo, null)
        }
    }

    /**
     * The snap and erase coroutines catch the cancellation and carry on with their unsnapped
     * fallback.
     */
    fun cancelJob() {
        currentJob?.cancel()
    }

    /**
     * Chooses the map callout buttons for a tap. An empty route offers setting the start, plus the
     * travel modes when the tap is within 500 km of the location. A route of zero length offers
     * only the modes. Otherwise add is offered, plus moving the start when the tap snaps with
     * distanceFrom below 100 to a Loop or OutAndBack route.
     */
    fun getCalloutIds(coordinate: Point, lastLocation: Point?): List<Int> {
        if (points.isEmpty()) {
            if (lastLocation != null && TurfMeasurement.distance(lastLocation, coordinate, "meters") < 500_000) {
                return listOf(R.id.editor_map_callout_set_start, R.id.editor_map_callout_pedestrian, R.id.editor_map_callout_cycling, R.id.editor_map_callout_driving)
            }
            return listOf(R.id.editor_map_callout_set_start)
        }

        if (distance == 0.0) {
            return listOf(
                    R.id.editor_map_callout_pedestrian,
                    R.id.editor_map_callout_cycling,
                    R.id.editor_map_callout_driving
            )
        }

        val geo = GeoLines
        val point = geo.snapToLineRange(coordinate, points)
        if (point != null && point.distanceFrom < 100 && setOf(RouteType.Loop, RouteType.OutAndBack).contains(route.routeType)) {
            return listOf(R.id.editor_map_callout_add, R.id.editor_map_callout_move_start)
        } else {
            return listOf(R.id.editor_map_callout_add)
        }
    }

    /**
     * Skips short routes, routes that already have elevations and requests already in flight; the
     * fetched points, or null after a failure, replace elevations.
     */
    fun updateElevations() {
        if (points.count() < 2 || (elevations.value?.count() ?: 0) >= 2 || elevationsLoading.value!!) return

        viewModelScope.launch {
            elevationsLoading.value = true
            val (response, error) = ElevationService.getInstance().getElevations(points)
            val pointsResponse = response?.getPoints()

            error?.let {
                val message = it.errors?.entries?.joinToString("\n") { it.value.msg } ?: it.error
                Timber.e("EditorViewModel.updateElevations() response not successful [${it.code}]: $message")
                toastMessage.value = formatErrorMessage(Error(message))
            }

            elevations.value = pointsResponse
            elevationsLoading.value = false
        }
    }

    fun toggleDrawing() {
        drawingEnabled.value = !drawingEnabled.value!!
    }

    /**
     * Pushes an empty state instead of wiping the history, so undo brings the route back.
     */
    fun clearRoute() {
        val wasClosed = isLoopClosed

        val nextUndoState = UndoState(emptyList(), snapped = false)
        redoStates.value = emptyList()
        applyUndoStates(undoStates.value!! + listOf(nextUndoState))

        Analytics.logEvent(Analytics.AnalyticsEvent.RouteEditorActionsClear, null)
    }

    fun onLocationChanged(location: Location) {

        val prevLocation = lastLocation
        // The first fix gets a fake 11 m so it always passes the 10 m threshold.
        val distance = prevLocation?.distanceTo(location) ?: 11.0f

        // Example: a fix 6 m from the last kept one is ignored, one 15 m away is kept and
        // recomputes nearby points.
        if (distance < 10.0f) return

        lastLocation = location
        updateNearbyRoutes()
    }

    /**
     * Builds one LineString per recorded path with at least two points; throws
     * IllegalStateException when TrackManager was not initialized. The index property counts
     * skipped paths too, so paths of sizes 1 and 5 give one feature with index 1.
     */
    val trackFeatures: FeatureCollection
        get() {
            val trackManager = TrackManager.getInstance()
                    ?: throw IllegalStateException("TrackManager must be initialized")
            val points = (trackManager.tracker?.track?.paths
                            ?: emptyList())

            val features = mutableListOf<Feature>()
            var pathIndex = 0
            for (path in points) {
                if (path!!.size >= 2) {
                    val airport = JsonObject().apply {
                        addProperty("index", pathIndex)
                    }
                    val feature = Feature.fromGeometry(
                            LineString.fromLngLats(path), airport)
                    features += feature
                }
                pathIndex += 1
            }
            return FeatureCollection.fromFeatures(features)
        }

    fun toggleErasing() {
        erasing.value = !erasing.value!!
    }

    /**
     * Removes the points whose indices are in set and joins the points on either side of each gap.
     * Example: 8 points with set {0, 3, 4, 7} keep [1, 2, 5, 6]; the gap gives range 3..5 with
     * ends P2 and P5, prefix 1 and suffix 7, so erased points at the two ends are dropped, not
     * bridged.
     */
    fun eraseCoordinates(set: Set<Int>, mapZoom: Double) {
        val coordinates = this.points.toMutableList()
        val remaining: List<Int> = ((0..coordinates.lastIndex) - set).sorted()
        val ranges = mutableListOf<IntRange>()
        val rangePoints = mutableListOf<Pair<Point, Point>>()

        if (!remaining.isEmpty()) {
            for (index in 1 until remaining.size) {
                val a = remaining[index - 1]
                val b = remaining[index]
                if (b - a > 1) {
                    ranges += (a + 1..b)
                    rangePoints += Pair(points[a], points[b])
                }
            }
        }
        val prefix = remaining.firstOrNull() ?: 0
        val suffix = (remaining.lastOrNull() ?: -1) + 1

        if (snapEnabled.value!! && !remaining.isEmpty()) {
            processing.value = true

            var lastError: ErrorResponse? = null
            // One slot per gap; a slot left empty joins the two ends directly.
            val lineStrings = (0 until rangePoints.size).map { emptyList<Point>() }.toMutableList()
            val requests = mutableListOf<Job>()
            // Gaps are only snapped when there are at most two of them.
            if (rangePoints.size <= 2) {
                rangePoints.forEachIndexed { idx, (p1, p2) ->
                    if (TurfMeasurement.distance(p1, p2, "meters") > 10) {
                        // Each request runs in parallel and writes only its own slot, and
                        // lastError keeps whichever error arrives last.
                        requests += viewModelScope.launch {
                            val (response, error) = RoutingService.getInstance().snap(listOf(p1, p2), activity.value!!, mapZoom, true, true)
                            response?.decodePoints()?.let {
                                lineStrings[idx] = it
                            }
                            error?.let {
                                lastError = it
                            }
                        }
                    }
                }
            }
            // Waits for all snap requests before rebuilding the route.
            currentJob = viewModelScope.launch {
                try {
                    for (request in requests) {
                        request.join()
                    }
                } catch (error: CancellationException) {
                    // Gaps whose request was cancelled stay unsnapped.
                }

                var points = coordinates.subList(0, suffix)
                // Gaps are replaced from the last one back so earlier ranges keep their indices.
                for (index in ranges.indices.reversed()) {
                    val range = ranges[index]
                    points = (points.subList(0, range.first) + lineStrings[index] + points.subList(range.last, points.size)).toMutableList()
                }
                // Points before the first kept index are cut last, after all ranges have been
                // applied with their original indices.
                points = points.subList(prefix, points.size)

                disableDrawing()
                erasing.value = false

                // The snapped pieces usually repeat the gap's ends, and joinSegments drops those
                // near-duplicates.
                val current = joinSegments(before = listOf(), current = points, after = listOf())
                redoStates.value = emptyList()
                applyUndoStates(undoStates.value!! + listOf(UndoState(current, false)))

                processing.value = false
                clearJob(null)

                Analytics.logEventWithMessage(
                        Analytics.AnalyticsEvent.RouteEditorSegmentErase,
                        message = lastError?.error,
                        mapOf("zoom_level" to mapZoom))
            }
        } else {
            // Removing from the highest index down keeps the remaining indices valid.
            set.sorted().reversed().forEach { i -> coordinates.removeAt(i) }

            disableDrawing()
            erasing.value = false

            val current = joinSegments(before = listOf(), current = coordinates, after = listOf())
            redoStates.value = emptyList()
            applyUndoStates(undoStates.value!! + listOf(UndoState(current, false)))
        }
    }

    /**
     * Gives at most one feature, with index 0, and none while the route has fewer than two points.
     */
    val routeFeatures: FeatureCollection
        get() {
            val points = listOf(this.points)

            val features = mutableListOf<Feature>()
            var pathIndex = 0
            for (path in points) {
                if (path!!.size >= 2) {
                    val airport = JsonObject().apply {
                        addProperty("index", pathIndex)
                    }
                    val feature = Feature.fromGeometry(
                            LineString.fromLngLats(path), airport)
                    features += feature
                }
                pathIndex += 1
            }
            return FeatureCollection.fromFeatures(features)
        }

    /**
     * One point feature per search result, carrying its title and place fields as properties.
     */
    val searchResultFeatures: FeatureCollection
        get() {
            val results = searchResults.value ?: emptyList()
            if (results.isNotEmpty()) {
                val features = mutableListOf<Feature>()
                for (result in results) {
                    val properties = JsonObject().apply {
                        addProperty("name", result.title)
                        addProperty("locality", result.place.locality)
                        addProperty("admin", result.place.admin)
                        addProperty("country", result.place.country)
                        addProperty("countryCode", result.place.country)
                    }
                    val feature = Feature.fromGeometry(result.coordinate,
                            properties)
                    features += feature
                }
                return FeatureCollection.fromFeatures(features)
            }

            return FeatureCollection.fromFeatures(emptyList())
        }

    /**
     * Fetches a title once per route shape, as applyUndoStates resets it; a failed request leaves
     * it null.
     */
    fun updateSuggestedTitle() {
        if (suggestedTitle.value != null) return
        if (points.size < 2) return

        viewModelScope.launch {
            val (response) = RoutingService.getInstance().attributes(points, activity.value!!)
            suggestedTitle.value = response?.title
        }
    }

    /**
     * The offline toast appears only when snapping is turned on while connectivity reports false;
     * an unknown connectivity state shows nothing.
     */
    fun toggleSnapToRoads() {
        snapEnabled.value = !snapEnabled.value!!
        toastMessage.value =
            if (snapEnabled.value!! && connectivity.value == false) context.getString(R.string.editor_snap_toast_offline)
            else null
    }
}
