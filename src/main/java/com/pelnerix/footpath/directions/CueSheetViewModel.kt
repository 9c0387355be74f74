/*
 * Builds the data for a route's cue sheet: a sorted list of rows (maneuvers, distance splits, a
 * warning and finish rows), plus map GeoJSON, formatted totals and empty-view texts. Setting
 * points or activityType calls updateTrip(null), which stores the trip, turns maneuvers with
 * weight above 3 into rows, merges them with the split and finish rows from buildCueItems,
 * publishes the result through itemsLiveData and then sets durationFactor. loadTrip supplies the
 * trip. Types without routing build it locally, and the others use a coroutine that asks
 * RoutingService for guidance while it toggles loadingLiveData and records errors. Distances and
 * durations are recomputed on each read from trip, fallbackDistance, the speed setting and
 * elevations, and selection picks the row whose segment is highlighted.
 */
package com.pelnerix.footpath.directions

import android.content.Context
import android.graphics.PointF
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.RoutingService
import com.pelnerix.footpath.api.addingSeconds
import com.pelnerix.footpath.api.from
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.guidance.createManeuverIcon
import com.pelnerix.footpath.map.MapFeatures
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.ElevationStats
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.DistanceUnit as LengthUnit
import com.pelnerix.footpath.models.Maneuver
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.TrackSplit
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.models.TravelMode
import com.pelnerix.footpath.models.createTrip
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.DurationFormatter
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.PaceFormatter
import com.pelnerix.footpath.utils.SpeedFormatter
import com.pelnerix.footpath.utils.UnitComponents
import com.pelnerix.footpath.utils.Verbosity
import com.pelnerix.footpath.utils.interpolatedValueAt
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConversion
import com.mapbox.turf.TurfMeasurement
import java.text.DateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Keeps the Context for the ViewModel's whole life and uses it for preferences, strings, drawables
 * and colors.
 */
class CueSheetViewModel(private val context: Context) : ViewModel() {
    var route: Route? = null
    /**
     * Measured length of points in meters, set by the points setter. totalDistance falls back to
     * it when no trip is set, and updateTrip compares the trip's distance against it.
     */
    private var fallbackDistance: Double = 0.0
    var trip: Trip? = null
        private set
    /**
     * Only the second value is read, as a position in itemsLiveData.
     */
    var selection: Pair<Int, Int>? = null
    /**
     * Set once a local or routed load finishes. loadTrip skips work while it is true and a trip
     * exists. Nothing here sets it back to false, so a cleared trip is what allows a reload.
     */
    private var tripLoaded: Boolean = false

    /**
     * Changes are detected by measured length only, so a new list of the same length is ignored
     * and the current trip is kept. updateTrip runs after fallbackDistance is updated, so the
     * items rebuilt there are sized from the new length.
     */
    var points: List<Point> = listOf()
        set(value) {
            val newDistance = GeoLines.lineLength(value)
            val oldDistance = GeoLines.lineLength(field)

            if (newDistance != oldDistance) {
                field = value
                fallbackDistance = newDistance
                // The trip becomes null, so the next loadTrip call is not stopped by tripLoaded
                // and builds or requests a trip for the new points.
                updateTrip(null)
            }
        }

    var activityType: ActivityType = ActivityType.Unknown
        set(value) {
            // An unchanged type returns before updateTrip, so the current trip and its rows
            // survive.
            if (field == value) {
                return
            }

            field = value
            updateTrip(null)
        }

    /**
     * Read with totalDistance by ElevationStats.from. With one entry or none,
     * elevationAdjustedDuration skips the climb and descent split.
     */
    var elevations: List<PointF> = listOf()

    /**
     * Exponent n of the 1.1^n multiplier in applyDurationFactor. It starts at 0, which makes the
     * multiplier 1, and is set by updateTrip.
     */
    val durationFactor: MutableLiveData<Double> = MutableLiveData(0.0)
    /**
     * Error from the last guidance request, null after a request without one. emptyViewSubtitle
     * shows its message.
     */
    private val errorLiveData = MutableLiveData<ErrorResponse?>()
    val loadingLiveData = MutableLiveData(false)
    /**
     * At construction trip is null and fallbackDistance is 0, so distanceRatio is 0 and the list
     * starts empty.
     */
    val itemsLiveData = MutableLiveData(this.buildCueItems())

    /**
     * True only for nautical profiles whose stored fph_units string, or "system" when unset,
     * matches no DistanceUnit value. Any matching stored unit makes it false.
     */
    val isNauticalUnits: Boolean
        get() {
            if (!activityType.profile.nautical) {
                return false
            }

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val unitSetting = sharedPreferences.getString("fph_units", "system")
            val userUnits = DistanceUnit.values().firstOrNull { it.value == unitSetting }

            return userUnits == null
        }

    /**
     * Average speed as totalDistance over flatDuration, so 5,000 m over 2,500 s gives 2.0. It is 0
     * when flatDuration is 0, which callers treat as having no usable speed.
     */
    val distanceRatio: Double
        get() {
            if (flatDuration == 0.0) {
                return 0.0
            }

            return totalDistance / flatDuration
        }

    /**
     * Makes evenly spaced split rows plus one finish waypoint from totalDistance and flatDuration,
     * without reading maneuvers. It returns an empty list when distanceRatio is 0 or below, which
     * happens when there is no distance or no duration.
     */
    fun buildCueItems(): List<CueSheetItem> {
        if (distanceRatio <= 0) {
            return listOf()
        }

        var userUnits = DistanceUnit.getCurrentUnits(context)
        if (isNauticalUnits) {
            userUnits = DistanceUnit.NAUTICAL
        }

        val targetUnits = when (userUnits) {
            DistanceUnit.IMPERIAL -> LengthUnit.Mile
            DistanceUnit.NAUTICAL -> LengthUnit.NauticalMile
            else -> LengthUnit.Kilometer
        }
        // Holds totalDistance converted into the target unit, so 12,000 m in kilometers gives
        // 12.0.
        val unitsPerMeters =
            TurfConversion.convertLength(totalDistance, "meters", targetUnits.getPluralName())

        // The spacing in target units grows with length: under 10 gives 1, under 25 gives 5, under
        // 100 gives 10, under 1000 gives 100, and anything longer gives 1000. Running always gets
        // 1. For 12 km the spacing is 5 km.
        val estimatedSpacing = if (activityType == ActivityType.Running || unitsPerMeters < 10) {
            1.0
        } else if (unitsPerMeters < 25) {
            5.0
        } else if (unitsPerMeters < 100) {
            10.0
        } else if (unitsPerMeters < 1000) {
            100.0
        } else {
            1000.0
        }

        val spacing = TurfConversion.convertLength(estimatedSpacing, targetUnits.getPluralName(), "meters")

        // For 12,000 m with 5,000 m spacing this is 2, so splits fall at 5 and 10 km. floor keeps
        // every split at or before the end.
        val splitCount = floor(totalDistance / spacing).toInt()

        val entries = mutableListOf<CueSheetItem>()

        // Needs at least two splits, so a 1.5 km route with 1 km spacing shows only the finish
        // row.
        if (splitCount > 1) {
            for (i in 1..splitCount) {
                val split = TrackSplit(
                    targetUnits, spacing, flatDuration,
                    i * spacing, 0.0,
                )

                // Split rows sit at i * spacing meters with an elapsed duration of 0.
                // getDurationAtDistance ignores them because it reads only Maneuver rows.
                val item = CueSheetItem(
                    CueSheetItemType.Split,
                    i * spacing,
                    0.0,
                )
                // getDrawable may return null, which leaves the icon null.
                item.icon = context.getDrawable(R.drawable.ic_marker_ring)?.toBitmap()
                item.subtitle = split.formatDistance(context)
                item.metadata = split

                entries.add(item)
            }
        }

        // The finish row is always the last entry. updateTrip relies on that position when it
        // drops this row.
        val item = CueSheetItem(
            CueSheetItemType.Waypoint,
            totalDistance,
            elevationAdjustedDuration,
        )
        item.icon = context.getDrawable(R.drawable.ic_marker_dot)?.toBitmap()
        item.subtitle = context.getString(R.string.cue_sheet_item_finish)
        item.title = null

        entries.add(item)

        return entries
    }

    /**
     * Makes one LineString feature per leg that has at least two points, tagged with the leg's
     * position in trip.legs as "index". Skipped legs leave gaps in the index numbers.
     */
    val tripLinesGeoJson: FeatureCollection
        get() {
            val trip = this.trip

            if (trip?.legs == null) {
                return FeatureCollection.fromFeatures(listOf())
            }

            val legPoints =
                trip.legs.map { it.points }

            if (legPoints.isEmpty()) {
                return FeatureCollection.fromFeatures(listOf())
            }

            val features = legPoints.mapIndexedNotNull { i, points ->
                if (points.size < 2) {
                    return@mapIndexedNotNull null
                }

                Feature.fromGeometry(
                    LineString.fromLngLats(points)
                ).apply {
                    addNumberProperty("index", i)
                }
            }

            return FeatureCollection.fromFeatures(features)
        }

    /**
     * Text for the Warning row. The unmapped text appears whenever the trip has a discontinuity.
     * Otherwise the general text covers the length-mismatch case from updateTrip.
     */
    val warningText: String
        get() {
            if (discontinuityLines.isNotEmpty()) {
                return context.getString(R.string.cue_sheet_unmappedWarning_text)
            }

            return context.getString(R.string.cue_sheet_warning_text)
        }

    /**
     * Returns at once when a trip exists and a load has finished. Otherwise a trip is built
     * locally from points if none exists. Types without routing publish it at once, and the other
     * types start a guidance request unless one is already marked as running.
     */
    fun loadTrip() {
        var _trip = this.trip
        if (_trip != null && tripLoaded) {
            return
        }

        if (_trip == null) {
            _trip = createTrip(points, activityType)
        }

        if (activityType.profile.routing == TravelMode.None) {
            updateTrip(_trip)
            tripLoaded = true
            return
        }

        // loadingLiveData also serves as the guard against starting a second request while one is
        // pending.
        if (loadingLiveData.value == true) {
            return
        }

        // activityType is passed in when the coroutine starts, so the result is tagged with the
        // type that was requested.
        viewModelScope.launch {
            loadTripSync(activityType)
        }
    }

    /**
     * Marks loading, asks the routing service for guidance over points and stores its error. A
     * returned value becomes the trip, tagged with the requested type. When guidance returns,
     * tripLoaded is set and loading is cleared whether or not the request succeeded.
     */
    private suspend fun loadTripSync(type: ActivityType) {
        loadingLiveData.value = true

        val response = RoutingService.getInstance().guidance(points, type)
        errorLiveData.value = response.error

        if (response.value != null) {
            val updatedTrip = response.value as Trip
            updatedTrip.activity = type
            updateTrip(updatedTrip)
        }

        if (response.error != null) {
            Timber.e("Unable to load trip ${response.error?.code}: ${response.error?.error}")

            // Falls back only when no trip exists yet, so an earlier trip is kept after a failed
            // request and the sheet is never left without a trip.
            if (this.trip == null) {
                this.updateTrip(createTrip(points, activityType))
            }
        }

        this.tripLoaded = true

        loadingLiveData.value = false
    }

    /**
     * Only index.second is used. The item list must be set and the index in range, or this throws.
     */
    fun getItem(index: Pair<Int, Int>): CueSheetItem {
        return itemsLiveData.value!![index.second]
    }

    /**
     * Multiplies by 1.1 raised to durationFactor, so a factor of 2 turns 100 s into 121 s and a
     * factor of 0 leaves the duration unchanged.
     */
    fun applyDurationFactor(duration: Double): Double {
        return duration * (1.1).pow(durationFactor.value!!)
    }

    /**
     * The user's speed for the activity type when set, else the profile's typical speed, and null
     * when neither exists.
     */
    val speedOverride: Double?
        get() = activityType.getSpeed(context) ?: activityType.profile.typicalSpeed

    /**
     * Replaces the trip and rebuilds itemsLiveData from it, then derives durationFactor. A null
     * trip, or a trip that yields no rows, publishes only the rows from buildCueItems and leaves
     * durationFactor unchanged.
     */
    fun updateTrip(trip: Trip?) {
        this.trip = trip

        val items = mutableListOf<CueSheetItem>()

        // A warning row is added for discontinuities or when the trip's distance differs from
        // fallbackDistance by more than 10 %. For example, 1,150 m against 1,000 m gives 0.15.
        // When both distances are 0 the ratio is NaN, and the comparison is false.
        if (trip != null && (discontinuityLines.isNotEmpty() || abs(trip.distance - fallbackDistance) / fallbackDistance > 0.1)) {
            items.add(CueSheetItem(CueSheetItemType.Warning, -1.0, -1.0))
        }

        for ((legIndex, leg) in (trip?.legs ?: listOf()).withIndex()) {
            for ((maneuverIndex, maneuver) in leg.maneuvers.withIndex()) {
                // Skipped maneuvers still advance maneuverIndex, so the metadata keeps their real
                // positions in leg.maneuvers.
                if (maneuver.weight <= 3) {
                    continue
                }

                // Runs from the leg's first point through the maneuver's first shape point. Its
                // length is therefore measured from the start of this leg, not from the start of
                // the trip.
                val shape = leg.points.subList(0, maneuver.shape.beginShapeIndex + 1)

                // Length of the shape in meters
                var distance = 0.0
                // Sums the geodesic meters between consecutive points. A one-point shape leaves
                // the distance at 0.
                if (shape.size >= 2) {
                    val coordinates = LineString.fromLngLats(shape).coordinates()
                    var previous = coordinates[0]
                    for (i in 1 until coordinates.size) {
                        val current = coordinates[i]
                        distance += TurfMeasurement.distance(previous, current, "meters")
                        previous = current
                    }
                }
                // The maneuver's timestamp becomes the row's elapsed duration, which
                // getDurationAtDistance interpolates later.
                val duration = maneuver.timestamp

                val item = CueSheetItem(
                    CueSheetItemType.Maneuver,
                    distance,
                    duration,
                )
                item.title = maneuver.banner.title
                item.subtitle = listOf(
                    maneuver.banner.prompt,
                    maneuver.banner.subtitle
                ).joinToString(": ")

                item.icon = maneuver.createManeuverIcon(
                    context,
                    context.resources.getColor(R.color.colorOnPrimary, null),
                    context.resources.getColor(R.color.colorOnPrimaryLight, null),
                    context.resources.getColor(R.color.primaryColor, null)
                )
                // selectedSegmentPoints reads this (leg, maneuver) pair back to find the maneuver
                // and its leg.
                item.metadata = Pair(legIndex, maneuverIndex)

                // A kept last maneuver of each leg becomes a finish waypoint, so a trip with
                // several legs can show a finish row at the end of each leg.
                val isLastManeuver = maneuverIndex == leg.maneuvers.size - 1
                if (isLastManeuver) {
                    item.type = CueSheetItemType.Waypoint
                    item.subtitle = context.getString(R.string.cue_sheet_item_finish)
                    item.title = null
                }

                items.add(item)
            }
        }

        if (trip == null || items.isEmpty()) {
            itemsLiveData.value = buildCueItems()
            return
        }

        // The last entry of buildCueItems is always its finish item, so it is dropped here when a
        // leg's last maneuver has already become a finish waypoint. The warning's distance of -1
        // sorts it to the top. The stable sort keeps maneuvers ahead of splits at equal distances.
        val generated = buildCueItems()
        itemsLiveData.value = (items + if (items.any { it.type == CueSheetItemType.Waypoint }) generated.dropLast(1) else generated).sortedBy { it.distance }
        val targetSpeed = speedOverride
        // With no usable speed, or with a derived speed of 0, the factor is reset to 0, and
        // applyDurationFactor then leaves durations unchanged.
        val actualDurationFactor = if (distanceRatio == 0.0 || targetSpeed == null || targetSpeed <= 0.0) {
            0.0
        } else {
            // Solves 1.1^n = targetSpeed / distanceRatio for n, the exponent applyDurationFactor
            // uses. Example: distanceRatio 1.0 m/s and targetSpeed 1.21 m/s give n = 2.
            log10(targetSpeed / distanceRatio) / log10(1.1)
        }
        durationFactor.value = actualDurationFactor
    }

    /**
     * For a maneuver row, slices the leg from 50 m before the maneuver's begin shape point to 50 m
     * past its end shape point, clamped to the leg's length. Rows without Pair metadata, such as
     * splits and the finish row from buildCueItems, give an empty list.
     */
    val selectedSegmentPoints: List<Point>
        get() {
            val trip = this.trip ?: return listOf()
            val selection = this.selection ?: return listOf()

            val metadata = getItem(selection).metadata as? Pair<Int, Int>
                ?: return listOf()

            val maneuver =
                (getItem(selection).metadata as? Pair<Int, Int>)
                    ?.let { (legIndex, maneuverIndex) -> trip.legs[legIndex].maneuvers[maneuverIndex] }
                    ?: return listOf()

            val leg = trip.legs[metadata.first]

            val shape = leg.points.subList(0, maneuver.shape.beginShapeIndex + 1)
            val progress = leg.points.subList(0, maneuver.shape.endShapeIndex + 1)

            val totalDistance = GeoLines.lineLength(leg.points)
            val distance = GeoLines.lineLength(shape)
            val progressDistance = GeoLines.lineLength(progress)

            // Example: a begin point at 400 m and an end point at 520 m on a 1,000 m leg give a
            // slice from 350 m to 570 m.
            val minDistance = 50.0
            val startDistance = distance - minDistance
            val endDistance = progressDistance + minDistance

            return GeoLines.sliceLine(
                leg.points,
                max(0.0, startDistance),
                min(endDistance, totalDistance)
            )
        }

    /**
     * Prefers the maneuver segment. For other rows with a positive distance it returns the single
     * point that far along points, which is how split rows get a location. The warning row's -1
     * yields nothing.
     */
    val selectionPoints: List<Point>
        get() {
            if (selection == null) {
                return listOf()
            }

            val segmentPoints = selectedSegmentPoints
            if (segmentPoints.isNotEmpty()) {
                return segmentPoints
            }

            val selection = this.selection ?: return listOf()

            if (points.isEmpty()) {
                return listOf()
            }

            val item = getItem(selection)
            if (item.distance <= 0) {
                return listOf()
            }

            // Fall back to the single point at the item's distance along the line
            val location = GeoLines.pointAlongLine(points, item.distance) ?: return listOf()
            return listOf(location.point)
        }

    /**
     * For each "discontinuity" maneuver that has a next maneuver, takes the leg points from its
     * begin shape point through the next maneuver's begin shape point. A discontinuity that ends a
     * leg adds nothing, and coerceAtLeast gives an empty range for legs with fewer than two
     * maneuvers.
     */
    val discontinuityLines: List<List<Point>>
        get() {
            val trip = this.trip ?: return listOf()
            val splits = mutableListOf<List<Point>>()

            trip.legs.forEach { leg ->
                for (index in 0 until (leg.maneuvers.size - 1).coerceAtLeast(0)) {
                    val maneuver: Maneuver = leg.maneuvers[index]
                    val nextManeuver: Maneuver = leg.maneuvers[index + 1]
                    if (maneuver.maneuverType == "discontinuity") {
                        splits.add(leg.points.subList(maneuver.shape.beginShapeIndex, nextManeuver.shape.beginShapeIndex + 1))
                    }
                }
            }

            return splits
        }

    /**
     * Works like tripLinesGeoJson, but "index" is the line's position in discontinuityLines.
     */
    val discontinuityGeoJson: FeatureCollection
        get() {
            val lines = this.discontinuityLines
            if (lines.isEmpty()) {
                return FeatureCollection.fromFeatures(listOf())
            }

            val feature = lines.mapIndexedNotNull { i, points ->
                if (points.size < 2) {
                    return@mapIndexedNotNull null
                }

                Feature.fromGeometry(
                    LineString.fromLngLats(points)
                ).apply {
                    addNumberProperty("index", i)
                }
            }

            return FeatureCollection.fromFeatures(feature)
        }

    /**
     * Meters from the trip when one is set, else the measured length of points.
     */
    val totalDistance: Double
        get() {
            return trip?.distance ?: fallbackDistance
        }

    /**
     * Seconds at a constant speed, scaled by applyDurationFactor. It is the distance over the
     * override speed when that speed is positive, else the trip's own duration, so 3,000 m at 1.5
     * m/s with factor 0 gives 2,000 s. With no trip and no speed it is 0.
     */
    val flatDuration: Double
        get() {
            val totalDistance = this.totalDistance
            if (totalDistance == 0.0) {
                return 0.0
            }

            val speed = speedOverride
            if (speed != null && speed > 0) {
                return applyDurationFactor(totalDistance / speed)
            }

            return applyDurationFactor(trip?.duration ?: 0.0)
        }

    /**
     * Returns flatDuration for profiles where elevation doesn't affect speed. Otherwise it splits
     * totalDistance into flat, climb and descent parts, lowers each part's speed exponentially
     * with grade, and sums distance over speed. With one elevation or none, totalDistance over
     * distanceRatio works out to flatDuration.
     */
    val elevationAdjustedDuration: Double
        get() {
            if (!activityType.profile.elevationAffectsSpeed || flatDuration == 0.0) {
                return flatDuration
            }

            val defaultClimbSpeed = activityType.profile.descentSpeed
            val defaultSpeed = activityType.profile.typicalSpeed

            // When the profile defines both speeds, this scaled value replaces the descent speed
            // computed below.
            val userSpeedRatio = if (defaultClimbSpeed == null || defaultSpeed == null) {
                null
            } else {
                defaultClimbSpeed * distanceRatio / defaultSpeed
            }

            val totalDistance = totalDistance
            val elevations = this.elevations
            val distanceRatio = distanceRatio

            // 1.3888... m/s is 5 km/h
            val relativeSpeed = distanceRatio / 1.3888888888888888

            val duration = if (elevations.size <= 1) {
                totalDistance / distanceRatio
            } else {
                val stats = ElevationStats.from(totalDistance, elevations)

                val speedFactor = 600 / 360.0

                val elevationSensitivity = 0.05

                val defaultClimbSpeedFactor = -3.5
                val defaultDescentSpeedFactor = -3.5

                // distanceRatio 1.3888... gives relativeSpeed 1 and averageSpeed about 1.667.
                val averageSpeed = relativeSpeed * speedFactor

                val flatSpeed = averageSpeed * exp(defaultClimbSpeedFactor * abs(elevationSensitivity))
                // A steeper average climb (ascent over ascentDistance) makes the exponent more
                // negative. At a grade of 0.1 the speed is averageSpeed times exp(-3.5 × 0.15),
                // about 0.59 of it.
                val climbSpeed = averageSpeed * exp(defaultClimbSpeedFactor * abs(elevationSensitivity + (stats.ascent / stats.ascentDistance)))
                val descentSpeed = userSpeedRatio
                    ?: (averageSpeed * exp(defaultDescentSpeedFactor * abs(elevationSensitivity + (stats.descent / stats.descentDistance))))

                // Whatever is neither ascent nor descent distance is timed at flatSpeed.
                val flatDuration = (totalDistance - stats.ascentDistance - stats.descentDistance) / flatSpeed
                val climbDuration = stats.ascentDistance / climbSpeed
                val descentDuration = stats.descentDistance / descentSpeed

                // flat + climb + descent
                flatDuration + climbDuration + descentDuration
            }

            // A zero ascentDistance, descentDistance or speed divisor can make the sum NaN or
            // infinite. In that case the flat estimate is used instead.
            if (duration.isNaN()) {
                return flatDuration
            }

            if (duration.isInfinite()) {
                return flatDuration

            }

            return duration
        }

    /**
     * Formats the raw value with convertToMeters off, exactly one decimal and no verbosity, in
     * nautical units when isNauticalUnits holds.
     */
    fun formatDistance(pixelDistance: Double): String {
        val formatter = DistanceFormatter(context)
        formatter.convertToMeters = false
        formatter.numberFormat.minimumFractionDigits = 1
        formatter.numberFormat.maximumFractionDigits = 1
        if (isNauticalUnits) {
            formatter.unitSystem = DistanceUnit.NAUTICAL
        }
        return formatter.formatDistance(pixelDistance, Verbosity.NONE)
    }

    /**
     * Adds the seconds to the current time and shows the resulting clock time in the locale's
     * short format inside the ETA string.
     */
    fun formatEta(seconds: Double): String {
        val format = DateFormat.getTimeInstance(DateFormat.SHORT)
        val eta = Date().addingSeconds(seconds)
        return context.getString(R.string.cue_sheet_eta, format.format(eta))
    }

    fun formatDuration(seconds: Double): String {
        val formatter = DurationFormatter(context)
        return formatter.formatDuration(seconds, Verbosity.SHORT)
    }

    /**
     * Formats totalDistance, then finds runs of digits with optional separator marks. For each
     * match, units becomes the whole text with that match removed and trimmed, so the last match
     * wins: "12.5 km" gives "12.5" and "km". Only UnitComponents' units value is returned, or ""
     * when it is null.
     */
    val distanceValueText: String
        get() {
            val formatter = DistanceFormatter(context)
            formatter.convertToMeters = false
            if (isNauticalUnits) {
                formatter.unitSystem = DistanceUnit.NAUTICAL
            }
            val formatted = formatter.formatDistance(totalDistance, Verbosity.SHORT)

            val regex = Regex("(\\-?\\d+[\\.\\,\\:\\'\\\"]?|[\\-\\'\\-\\\"])+")

            val matchResult = regex.findAll(formatted)

            var distance: String? = null
            var units: String? = null

            matchResult.forEach {
                distance = it.value

                units = formatted.replaceRange(it.range, "").trim()
            }

            return UnitComponents(formatted, distance, units).units ?: ""
        }

    val durationText: String
        get() {
            val formatter = DurationFormatter(context)
            return formatter.formatDuration(elevationAdjustedDuration, Verbosity.SHORT)
        }

    /**
     * Shows distanceRatio as a pace for profiles that use pace, else as a speed, in nautical units
     * when isNauticalUnits holds.
     */
    fun formatPace(): String {
        val labelValue = if (activityType.profile.pace) {
            val formatter = PaceFormatter(context)
            if (isNauticalUnits) {
                formatter.unitSystem = DistanceUnit.NAUTICAL
            }
            formatter.formatPace(distanceRatio, Verbosity.SHORT)
        } else {
            val formatter = SpeedFormatter(context)
            if (isNauticalUnits) {
                formatter.unitSystem = DistanceUnit.NAUTICAL
            }
            formatter.formatSpeed(distanceRatio, Verbosity.SHORT)
        }
        val difference = abs(elevationAdjustedDuration - flatDuration)
        if (difference <= 600) {
            return labelValue
        }
        return labelValue
    }

    /**
     * Single points from the fallback in selectionPoints never reach here, because this reads
     * selectedSegmentPoints directly.
     */
    val selectedGeoJson: FeatureCollection
        get() {
            // Extract points
            val points = selectedSegmentPoints

            // Return if not enough points
            if (points.size <= 1) {
                return FeatureCollection.fromFeatures(listOf())
            }

            return MapFeatures.buildArrowhead(points)
        }

    /**
     * Locked when a set route's tier is below Elite, or else when the account's tier is below
     * Elite. Both checks throw IllegalStateException if PurchaseManager.instance is null.
     */
    val isEliteLocked: Boolean
        get() {
            val tier = EliteTier.Elite

            val route = this.route
            if (route != null) {
                val purchaseManager = PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized")
                if (purchaseManager.eliteTierForRoute(route) < tier) {
                    return true
                }
            }

            val purchaseManager = PurchaseManager.instance
                ?: throw IllegalStateException("PurchaseManager must be initialized")
            return purchaseManager.eliteTier < tier
        }

    /**
     * True when locked or when the item list is empty. itemsLiveData must hold a list, or this
     * throws.
     */
    val isEmptyView: Boolean
        get() {
            if (isEliteLocked) {
                return true
            }

            return itemsLiveData.value!!.isEmpty()
        }

    /**
     * The locked title takes priority, then the loading text while a request runs, then the plain
     * empty title.
     */
    val emptyViewTitle: String
        get() {
            if (isEliteLocked) {
                return context.getString(R.string.cue_sheet_empty_view_title_elite)
            }

            return if (loadingLiveData.value!!) {
                context.getString(R.string.cue_sheet_loading)
            } else {
                context.getString(R.string.cue_sheet_empty_view_title)
            }
        }

    val emptyViewSubtitle: String?
        get() {
            if (isEliteLocked) {
                return context.getString(R.string.cue_sheet_empty_view_subtitle_elite)
            }

            return errorLiveData.value?.error
        }

    /**
     * Without Maneuver rows, divides distance by the average adjusted speed: 1,000 m with a 2,000
     * m route taking 1,000 s gives 500 s. Leg finish rows were retyped to Waypoint, so they are
     * excluded from the interpolation points.
     */
    fun getDurationAtDistance(distance: Double): Double {
        val maneuvers = itemsLiveData.value?.filter { it.type == CueSheetItemType.Maneuver } ?: listOf()

        if (maneuvers.isEmpty()) {
            return distance / (if (flatDuration == 0.0) 0.0 else totalDistance / elevationAdjustedDuration)
        }

        val points = maneuvers.map { PointF(it.distance.toFloat(), it.elapsedDuration.toFloat()) }

        val interpolated = points.interpolatedValueAt(distance.toFloat())?.toDouble() ?: 0.0
        // Trip duration over flatDuration. For example, 1,200 s against 1,000 s gives 1.2, and the
        // adjusted time is divided by it.
        val userSpeedRatio = (trip?.duration ?: 0.0) / flatDuration
        val adjusted = interpolated * (elevationAdjustedDuration / flatDuration)

        return adjusted / userSpeedRatio
    }
}
