/*
 * Backs a track details screen. It turns one Track into display strings (title, date, place,
 * distance, speed, elevation, heart rate and step rate), publishes the place and per-unit splits
 * through LiveData, and recolors the map route by speed. Init seeds currentPlace and starts
 * coroutines on viewModelScope that look up a missing place or load segments, and
 * loadTrackSegments fills summaries. updateStyle needs a Style that already holds "track-line" and
 * "track-line-casing" line layers, and segmentLines supplies the "index" property its filters
 * match. PurchaseManager.instance and TrackRepository.instance must be initialized before the
 * methods that use them run, or checkNotNull throws IllegalStateException.
 */
package com.pelnerix.footpath.tracks

import android.app.Application
import android.content.Context
import android.graphics.PointF
import android.text.format.DateUtils
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.api.applyLayerGroup
import com.pelnerix.footpath.api.clampedTo
import com.pelnerix.footpath.api.formattedAscent
import com.pelnerix.footpath.api.formattedDistance
import com.pelnerix.footpath.api.formattedDuration
import com.pelnerix.footpath.api.formattedSpeed
import com.pelnerix.footpath.api.hasRawSegments
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.api.timezone
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.map.MapFeatures
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.models.DistanceUnit
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.Place
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackSplit
import com.pelnerix.footpath.models.TrackStatInterval
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.utils.PlaceFormatter
import com.pelnerix.footpath.utils.UnitComponents
import com.pelnerix.footpath.utils.DistanceUnit as UnitSystem
import com.pelnerix.footpath.utils.adjustColor
import com.pelnerix.footpath.utils.interpolatedValueAt
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.color
import com.mapbox.mapboxsdk.style.expressions.Expression.linear
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.stop
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PaintPropertyValue
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Formatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The track is held for the ViewModel's whole lifetime, and saveTrack changes it in place.
 */
class TrackDetailsViewModel(val track: Track, application: Application) :
    AndroidViewModel(application) {

    /**
     * Starts as track.place in init. When that place is empty, updatePlaceCoroutine is handed this
     * view model and the first point.
     */
    val currentPlace = MutableLiveData<Place>()
    /**
     * Written only by loadTrackSegments, so it stays without a value when init finds no segment
     * source.
     */
    val summaries = MutableLiveData<List<TrackSplit>>()

    init {
        currentPlace.value = track.place
        // A place lookup is launched only when the stored place is empty and a first point exists.
        // viewModelScope runs it on the main dispatcher.
        if (track.place.isEmpty) {
            val point = track.firstPoint
            if (point != null) {
                viewModelScope.launch {
                    updatePlaceCoroutine(this@TrackDetailsViewModel, point)
                }
            }
        }
        // Segments come from the first source that has them: points already in memory, then the
        // raw recording, then the stored segments at rawDataRemoteUrl. If none applies, summaries
        // are never set.
        if (track.trackPoints.isNotEmpty()) {
            loadTrackSegments()
        } else if (track.hasRawSegments(context)) {
            viewModelScope.launch(Dispatchers.IO) {
                // Rebuild the segments from the raw recording. loadTrackSegments sets
                // LiveData.value, which must happen on the main thread, so the IO work hands back
                // there.
                loadSegmentsIfNecessaryCoroutine(this@TrackDetailsViewModel)
            }
        } else {
            val segmentsId = track.rawDataRemoteUrl
            if (segmentsId != null) {
                viewModelScope.launch(Dispatchers.IO) {
                    loadSegmentsCoroutine(this@TrackDetailsViewModel, segmentsId)
                }
            }
        }
    }

    /**
     * Uses the application context rather than an activity one, so the ViewModel holds no
     * screen-bound context.
     */
    val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * This getter and the ones below recompute their value on every read; nothing is cached.
     */
    val formattedDate: String
        get() = getTrackDate()

    val name: String
        get() = track.title ?: track.displayReadyTitle(context)

    val previewFeatures: FeatureCollection
        get() = MapFeatures.buildStartFinishMarkers(track.paths, context)

    val elevationFeatures: FeatureCollection
        get() {
            val units =
                UnitSystem.resolveUnits(context)
            return MapFeatures.buildMileMarkers(
                track.paths,
                context,
                units,
                -1.0
            )
        }

    /**
     * Builds one LineString feature per segment summary that has at least two coordinates. "index"
     * keeps the segment's position in segmentSummaries, so skipped segments leave gaps: if segment
     * 1 has a single point, the features carry indices 0 and 2. updateStyle filters on these same
     * indices.
     */
    val segmentLines: FeatureCollection
        get() {
            val segments = track.segmentSummaries.map { it.coordinates }
            return FeatureCollection.fromFeatures(segments.mapIndexedNotNull { index, points ->
                if (points.size < 2) null else {
                    val properties = JsonObject()
                    properties.addProperty("index", index)
                    Feature.fromGeometry(LineString.fromLngLats(points), properties)
                }
            })
        }

    /**
     * Gives the upper middle value of all non-null hr interval counts. For example [3, 5, 8, 9]
     * gives index 2, so "8". It returns "" when no counts exist.
     */
    fun getMedianStat(): String {
        // Collects the hr intervals of every track point; intervals whose count is null are
        // dropped.
        val intervals = ArrayList<TrackStatInterval>()
        track.trackPoints.forEach { point -> intervals.addAll(point.hr) }
        val times = intervals.mapNotNull { it.count }
        val sortedTimes = times.sorted()
        return if (sortedTimes.isNotEmpty()) {
            // For an odd count this is the true middle, for example 5 values give index 2.
            val medianIdx = sortedTimes.size / 2
            sortedTimes[medianIdx].toString()
        } else {
            ""
        }
    }

    /**
     * Elevation counts as present only for a positive ascent, so a flat or all-descent track shows
     * none.
     */
    val hasElevation: Boolean
        get() = track.stats.ascent > 0

    val hasSpeed: Boolean
        get() = track.stats.distance > 0 && track.stats.duration > 0

    /**
     * Both flags below also depend on the purchase tier, not only on the data.
     */
    val hasHeartRate: Boolean
        get() = hasIntervalStats()

    val hasCadence: Boolean
        get() = hasLongIntervals()

    val distanceText: String
        get() = track.formattedDistance(context)

    val durationText: String
        @JvmName("formattedDurationText") get() = track.formattedDuration(context)

    val place: String
        get() = getPlaceText()

    /**
     * elevationValue and elevationUnits each format the ascent and split it separately.
     */
    val elevationValue: String
        get() = unitComponents(getElevationText()).value ?: ""

    val elevationUnits: String
        get() = unitComponents(getElevationText()).units ?: ""

    val speedValue: String
        get() = getSpeedNumber()

    val speedUnits: String
        get() = getSpeedUnit()

    val heartRateValue: String
        get() = getMedianStat()

    /**
     * Shows the steps-per-duration figure from getDurationText.
     */
    val cadenceValue: String
        get() = getDurationText()

    /**
     * Splits a formatted value like "12.5 km" at the last number, as the getters below do.
     */
    private fun unitComponents(text: String): UnitComponents {
        // findAll's forEach overwrites both variables, so the last numeric run wins. For "12.5 km"
        // the only match is "12.5", giving value "12.5" and units "km". With no match both stay
        // null, and the getters turn that into "".
        var numberText: String? = null
        var unitText: String? = null
        Regex("""(\-?\d+[\.\,\:\'\"]?|[\-\'\-\"])+""").findAll(text)
            .forEach {
                numberText = it.value
                unitText = text.replaceRange(it.range, "")
                    .trim()
            }
        return UnitComponents(text, numberText, unitText)
    }

    /**
     * True only for Elite tier or higher and when at least one hr interval has a count.
     */
    fun hasIntervalStats(): Boolean {
        // Throws IllegalStateException if PurchaseManager was never initialized.
        val purchaseManager =
            checkNotNull(PurchaseManager.instance) { "PurchaseManager must be initialized" }
        return if (purchaseManager
                .eliteTierForTrack(track) >= EliteTier.Elite
        ) {
            val intervals = ArrayList<TrackStatInterval>()
            track.trackPoints.forEach { point -> intervals.addAll(point.hr) }
            val times = intervals.mapNotNull { it.count }
            times.isNotEmpty()
        } else false
    }

    /**
     * Uses steps intervals, not hr intervals. The summed counts are scaled by 60 and
     * compared with 10, so a sum of 1 (giving 60) already passes.
     */
    fun hasLongIntervals(): Boolean {
        val purchaseManager =
            checkNotNull(PurchaseManager.instance) { "PurchaseManager must be initialized" }
        return if (purchaseManager
                .eliteTierForTrack(track) >= EliteTier.Elite
        ) {
            val intervals = ArrayList<TrackStatInterval>()
            track.trackPoints.forEach { point -> intervals.addAll(point.steps) }
            val times = intervals.mapNotNull { it.count }
            times.sum() * 60 > 10
        } else false
    }

    /**
     * Summed steps interval counts times 60, divided by the track duration and printed with no
     * decimals. For example, a sum of 30 with a duration of 900 gives 2.0, shown as "2". It
     * returns "" when the sum is not positive.
     */
    fun getDurationText(): String {
        val intervals = ArrayList<TrackStatInterval>()
        track.trackPoints.forEach { point -> intervals.addAll(point.steps) }
        val times = intervals.mapNotNull { it.count }
        val sum = times.sum()
        // Rounds to a whole number through "%1.0f", formatted in the default locale.
        return if (sum > 0) String.format(
            "%1.0f",
            (sum * 60 / track.stats.duration)
        ) else ""
    }

    /**
     * Replaces the single route line with one line layer per segment, colored by speed. It returns
     * without changes if either base layer is missing or is not a LineLayer, if the source is
     * missing, or if there are no segment summaries.
     */
    fun updateStyle(style: Style) {
        val mapTrackLayer = style
            .getLayer("track-line") as? LineLayer ?: return
        val mapTrackCasingLayer = style
            .getLayer("track-line-casing") as? LineLayer ?: return

        val source =
            style.getSource(mapTrackLayer.sourceId)
                ?: return

        if (track.segmentSummaries.isEmpty()) return

        // Remove old layers
        style.layers.filter {
            it.id
                .contains(mapTrackLayer.id + "-segment-")
        }.forEach { style.removeLayer(it) }

        val elevationColor = context.getColor(R.color.colorRouteBlue)
        val purchaseManager =
            checkNotNull(PurchaseManager.instance) { "PurchaseManager must be initialized" }
        val isAllowed =
            purchaseManager.eliteTierForTrack(track) >= EliteTier.Elite
        // Non-Elite tracks keep the base layers. The casing is the route blue with saturation
        // unchanged and lightness shifted by SEGMENT_LIGHTNESS_SHIFT and clamped to 0..1, so a
        // lightness of 0.5 becomes 0.3.
        if (!isAllowed) {
            // Draw flat
            mapTrackCasingLayer.setProperties(PropertyFactory.visibility("visible"))
            val elevationColorHsl = FloatArray(3)
            ColorUtils.colorToHSL(elevationColor, elevationColorHsl)
            mapTrackCasingLayer.setProperties(
                PropertyFactory.lineColor(
                    ColorUtils.HSLToColor(
                        floatArrayOf(
                            elevationColorHsl[0],
                            (elevationColorHsl[1] + 0f).clampedTo(0f..1f),
                            (elevationColorHsl[2] + SEGMENT_LIGHTNESS_SHIFT).clampedTo(0f..1f)
                        )
                    )
                )
            )
            mapTrackLayer.setProperties(PropertyFactory.visibility("visible"))
            mapTrackLayer.setProperties(PropertyFactory.lineColor(elevationColor))
            return
        }

        // Hide base layer
        mapTrackLayer.setProperties(PropertyFactory.visibility("none"))
        mapTrackCasingLayer.setProperties(PropertyFactory.visibility("none"))

        // Swaps the blue mile-marker layer group for the black one.
        MapLayerGroup.createMileMarkers("blue").layers.forEach { style.removeLayer(it.id) }
        style.applyLayerGroup(MapLayerGroup.createMileMarkers("black"))

        // Pools the speeds of all segments. Values at or below 0.44 are excluded both from the
        // curve and from the hasSpeeds check.
        val sortedSpeeds = track.segmentSummaries.flatMap { it.speeds }
            .map { it.y }
            .filter { it > 0.44 }
            .sorted()
        val hasSpeeds = sortedSpeeds.isNotEmpty()

        // Maps a normalized speed of 0 to red, 0.5 to yellow and 1 to green. The dark set below is
        // the same colors with lightness lowered by 0.4, used for the casing.
        val speedRanges = arrayOf(
            stop(
                0,
                color(
                    context.getColor(R.color.colorRouteRed)
                )
            ),
            stop(
                0.5,
                color(
                    context.getColor(R.color.colorRouteYellow)
                )
            ),
            stop(
                1,
                color(
                    context.getColor(R.color.colorRouteGreen)
                )
            )
        )
        val speedRangesDark = arrayOf(
            stop(
                0,
                color(
                    adjustColor(
                        context.getColor(R.color.colorRouteRed),
                        saturationIncrement = 0f, lightnessIncrement = -0.4f
                    )
                )
            ),
            stop(
                0.5,
                color(
                    adjustColor(
                        context.getColor(R.color.colorRouteYellow),
                        saturationIncrement = 0f, lightnessIncrement = -0.4f
                    )
                )
            ),
            stop(
                1,
                color(
                    adjustColor(
                        context.getColor(R.color.colorRouteGreen),
                        saturationIncrement = 0f, lightnessIncrement = -0.4f
                    )
                )
            )
        )

        // Derived from the pooled speed count across all segments. 500 speeds give 1, so every
        // point is kept; 2000 give ceil(2.5) = 3, so every third point.
        val speedSamplingIntervalMaybeOne =
            max(1, ceil(sortedSpeeds.size / 800.0).toInt())

        // Builds an empirical cumulative curve that maps a speed to its share (0..1) of the pruned
        // speeds, so colors spread by rank rather than by raw value. With 100 speeds, pruneAmount
        // is 5 and the middle 90 remain.
        val speedCurve: List<PointF> = run {
            // Prune the lowest and highest 5% of speed values
            val pruneAmount = sortedSpeeds.size / 20
            val speedProbabilityCurve =
                sortedSpeeds.subList(pruneAmount, sortedSpeeds.size - pruneAmount)
            // An empty pool gives an empty subList, and then an empty curve.
            val speedCurveMin = speedProbabilityCurve.firstOrNull() ?: return@run listOf()
            val speedCurveMax = speedProbabilityCurve.lastOrNull() ?: return@run listOf()

            val speedCurveRange = speedCurveMax - speedCurveMin
            // When all kept speeds are equal the curve is empty. Lookups then give null, and
            // progressSpeed falls back to 0f, the red end.
            if (speedCurveRange <= 0) return@run listOf()
            val numSpeedBuckets = 20
            val bucketWidth = speedCurveRange / numSpeedBuckets
            val bucketCounts = MutableList(numSpeedBuckets) { 0 }
            val bucketIndices = (0 until numSpeedBuckets).map {
                speedCurveMin + it * bucketWidth
            }
            speedProbabilityCurve
                .forEach {
                    // Example: min 1, max 3, range 2. Speed 2.05 gives floor(1.05 * 20 / 2) = 10.
                    // The max value gives 20, which is clamped to the last bucket, 19.
                    val idx = min(
                        floor(
                            (it - speedCurveMin) * numSpeedBuckets / speedCurveRange
                        ).toInt(),
                        numSpeedBuckets - 1
                    )
                    bucketCounts[idx] += 1
                }
            // Keep only the buckets that hold at least one value
            val filledBuckets = bucketIndices.zip(bucketCounts).filter { it.second > 0 }
            val filledBucketStarts = filledBuckets.map { it.first }
            val filledBucketCounts = filledBuckets.map { it.second.toFloat() }
            // Running sum of the filled counts, normalized by the final total. Counts [2, 0, 6, 2]
            // become filled [2, 6, 2], then [2, 8, 10], then [0.2, 0.8, 1.0]. Each point sits at
            // its bucket's end, after a leading (min, 0).
            val speedBucketEcdf = ArrayList<Float>()
            for (i in filledBucketCounts.indices) {
                speedBucketEcdf.add(filledBucketCounts[i] + (speedBucketEcdf.lastOrNull() ?: 0f))
            }
            val speedNormalizedCurve = speedBucketEcdf.map { it / speedBucketEcdf.last() }
            (listOf(PointF(speedCurveMin, 0f))
                    + filledBucketStarts.indices.map {
                PointF(
                    filledBucketStarts[it] + bucketWidth,
                    speedNormalizedCurve[it]
                )
            })
        }

        // Skips segments with fewer than two coordinates, matching the features segmentLines
        // builds.
        track.segmentSummaries.forEachIndexed { index, summary ->
            if (summary.coordinates.size < 2) return@forEachIndexed

            // The total comes from the y of the last distance sample. When there is none it is 0,
            // no stops are made, and the segment keeps the base color.
            val distanceTotal = summary.distances.lastOrNull()?.y ?: 0f

            val speedStops = ArrayList<Expression.Stop>()
            val speedDarkStops = ArrayList<Expression.Stop>()
            if (hasSpeeds && distanceTotal > 0f) {
                // Starting at -1 lets the first sample through. The strict increase check keeps
                // the line-progress stop inputs strictly ascending, as an interpolate expression
                // needs.
                var lastDistance = -1f
                summary.speeds.indices.forEach { pointIndex ->
                    val pos = summary.speeds[pointIndex].x
                    val speed = summary.speeds[pointIndex].y

                    // The !! makes a null interpolation result throw a NullPointerException here.
                    val distanceInterpolated =
                        summary.distances.interpolatedValueAt(
                            pos
                        )!!
                    val distanceProgress =
                        distanceInterpolated / distanceTotal

                    // Keeps every nth sample (n = speedSamplingIntervalMaybeOne) plus the
                    // segment's last sample, and only where progress advances.
                    if ((distanceProgress - lastDistance > 0f) && ((pointIndex % speedSamplingIntervalMaybeOne == 0) || pointIndex == summary.speeds.size - 1)) {
                        val progressSpeed =
                            speedCurve.interpolatedValueAt(
                                speed
                            ) ?: 0f
                        speedStops.add(
                            stop(
                                distanceProgress, Expression.interpolate(
                                    linear(),
                                    literal(progressSpeed),
                                    *speedRanges
                                )
                            )
                        )
                        speedDarkStops.add(
                            stop(
                                distanceProgress, Expression.interpolate(
                                    linear(),
                                    literal(progressSpeed),
                                    *speedRangesDark
                                )
                            )
                        )
                        lastDistance = distanceProgress
                    }
                }
            }
            // A gradient needs at least two stops. Otherwise the new layer copies the base layer's
            // lineColor.
            val speedExpression = if (hasSpeeds && speedStops.size > 1)
                Expression.interpolate(
                    linear(),
                    Expression("line-progress"),
                    *speedStops.toTypedArray()
                )
            else
                null
            val speedDarkExpression = if (hasSpeeds && speedDarkStops.size > 1)
                Expression.interpolate(
                    linear(),
                    Expression("line-progress"),
                    *speedDarkStops.toTypedArray()
                )
            else
                null

            // Ids follow "track-line-segment-N-casing" and "track-line-segment-N", so the removal
            // at the top of updateStyle matches both.
            val newTrackCasingLayer = LineLayer(
                mapTrackLayer.id + "-segment-$index-casing",
                source.id
            )
            // Width, cap and join are copied from the hidden base casing, so only the color
            // differs.
            newTrackCasingLayer.setProperties(
                if (speedDarkExpression != null) PaintPropertyValue(
                    "line-gradient",
                    speedDarkExpression
                )
                else
                    mapTrackCasingLayer.lineColor,
                mapTrackCasingLayer.lineWidth,
                mapTrackCasingLayer.lineCap,
                mapTrackCasingLayer.lineJoin
            )
            // Draws only the feature whose "index" property equals this segment's index, the
            // property segmentLines writes.
            newTrackCasingLayer.setFilter(Expression.eq(Expression.get("index"), literal(index)))

            val newTrackLayer = LineLayer(
                mapTrackLayer.id + "-segment-$index",
                source.id
            )
            newTrackLayer.setProperties(
                if (speedExpression != null) PaintPropertyValue(
                    "line-gradient",
                    speedExpression
                )
                else
                    mapTrackLayer.lineColor,
                mapTrackLayer.lineWidth,
                mapTrackLayer.lineCap,
                mapTrackLayer.lineJoin
            )
            newTrackLayer.setFilter(Expression.eq(Expression.get("index"), literal(index)))

            // Each casing goes below the base casing and each line below the base line, which
            // keeps casings under lines.
            style.addLayerBelow(
                newTrackCasingLayer,
                mapTrackCasingLayer.id
            )

            style.addLayerBelow(
                newTrackLayer,
                mapTrackLayer.id
            )
        }
    }

    /**
     * Returns "" when startTime is null. The year is left out when the start year matches the
     * current year. That check formats both dates in the device's default time zone, while the
     * shown text uses the track's own time zone id.
     */
    private fun getTrackDate(): String {
        var combinedDate = ""
        val startDate =
            track.startTime
        if (startDate != null) {
            val locale =
                Locale.getDefault()
            val yearFormat =
                SimpleDateFormat("yyyy", locale)
            val year = yearFormat.format(Date())
            val flag =
                if (year == yearFormat.format(startDate)) DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH else DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH

            combinedDate = DateUtils.formatDateRange(
                context,
                Formatter(locale),
                startDate.time,
                startDate.time,
                flag,
                track.timezone.id
            )
                .toString()
        }
        return combinedDate
    }

    /**
     * Only user-entered tracks are deleted. Others are left alone, and no event is logged for
     * them.
     */
    fun deleteTrack() {
        if (track.isUserEntered) {
            val now = Date()
            Analytics.logEvent(
                AnalyticsEvent.TrackDelete, mapOf(
                    "time_since_creation" to now.secondsSince(
                        track.createdAt
                    ),
                    "time_since_update" to now.secondsSince(track.updatedAt)
                )
            )
            // The soft delete runs on the IO dispatcher. Throws IllegalStateException there if
            // TrackRepository was never initialized.
            viewModelScope.launch(Dispatchers.IO) {
                checkNotNull(TrackRepository.instance) { "TrackRepository must be initialized" }
                    .softDeleteTrack(track)
            }
        }
    }

    fun getTimeText(): String {
        return track.formattedDuration(context)
    }

    fun getElevationText(): String {
        return track.formattedAscent(context)
    }

    /**
     * Sets summaries.value directly, so callers must be on the main thread.
     */
    fun loadTrackSegments() {
        Timber.d("Loaded track segments ${track.trackPoints.size}")

        var units =
            UnitSystem.resolveUnits(context)
        // Nautical miles are chosen only when the activity profile is nautical and the user has
        // not picked units. An explicit user choice always wins.
        if (track.activity.profile.nautical
            &&
            UnitSystem.isUnitsUnset(
                context
            )
        ) {
            units = UnitSystem.NAUTICAL
        }
        // This when covers the three UnitSystem values.
        val trackUnits = when (units) {
            UnitSystem.METRIC -> DistanceUnit.Kilometer
            UnitSystem.IMPERIAL -> DistanceUnit.Mile
            UnitSystem.NAUTICAL -> DistanceUnit.NauticalMile
        }
        summaries.value = track.splits(
            trackUnits,
            1.0,
            true
        )
    }

    /**
     * Same last-match split as unitComponents, applied to the formatted distance.
     */
    fun getDistanceNumber(): String {
        val text = track.formattedDistance(context)
        var numberText: String? = null
        var unitText: String? = null
        Regex("""(\-?\d+[\.\,\:\'\"]?|[\-\'\-\"])+""").findAll(text)
            .forEach {
                numberText = it.value
                unitText = text.replaceRange(it.range, "")
                    .trim()
            }
        return UnitComponents(
            text,
            numberText,
            unitText
        ).value ?: ""
    }

    fun getDistanceUnit(): String {
        val text = track.formattedDistance(context)
        var numberText: String? = null
        var unitText: String? = null
        Regex("""(\-?\d+[\.\,\:\'\"]?|[\-\'\-\"])+""").findAll(text)
            .forEach {
                numberText = it.value
                unitText = text.replaceRange(it.range, "")
                    .trim()
            }
        return UnitComponents(
            text,
            numberText,
            unitText
        ).units ?: ""
    }

    /**
     * Same split applied to the formatted speed; speedValue and speedUnits read these two methods.
     */
    fun getSpeedNumber(): String {
        val text = track.formattedSpeed(context)
        var numberText: String? = null
        var unitText: String? = null
        Regex("""(\-?\d+[\.\,\:\'\"]?|[\-\'\-\"])+""").findAll(text)
            .forEach {
                numberText = it.value
                unitText = text.replaceRange(it.range, "")
                    .trim()
            }
        return UnitComponents(
            text,
            numberText,
            unitText
        ).value ?: ""
    }

    fun getSpeedUnit(): String {
        val text = track.formattedSpeed(context)
        var numberText: String? = null
        var unitText: String? = null
        Regex("""(\-?\d+[\.\,\:\'\"]?|[\-\'\-\"])+""").findAll(text)
            .forEach {
                numberText = it.value
                unitText = text.replaceRange(it.range, "")
                    .trim()
            }
        return UnitComponents(
            text,
            numberText,
            unitText
        ).units ?: ""
    }

    /**
     * Returns "" when the formatter gives null for the place.
     */
    fun getPlaceText(): String {
        return PlaceFormatter(context).formatPlace(track.place) ?: ""
    }

    /**
     * Always logs an analytics event: TrackEdit for user-entered tracks, otherwise TrackSave with
     * source "import". The track is written only when it is user-entered or notify is true, so an
     * imported track saved without notify is logged but not stored.
     */
    fun saveTrack(notify: Boolean) {
        if (track.isUserEntered) {
            val now = Date()
            Analytics.logEvent(
                AnalyticsEvent.TrackEdit, mapOf(
                    "time_since_creation" to now.secondsSince(
                        track.createdAt
                    ),
                    "time_since_update" to now.secondsSince(track.updatedAt)
                )
            )
        } else {
            Analytics.logEvent(
                AnalyticsEvent.TrackSave, mapOf(
                    "source" to "import"
                )
            )
        }
        // Changing locallyModifiedAt and deletedAt happens inside the launched block, so the track object
        // only changes when it is going to be written.
        if (track.isUserEntered || notify) {
            // These writes change the shared track object from an IO thread, and the getters may
            // read it on the main thread at the same time.
            viewModelScope.launch(Dispatchers.IO) {
                // Stamp the sync time and clear the upload time
                track.locallyModifiedAt = Date()
                track.deletedAt = null

                checkNotNull(TrackRepository.instance) { "TrackRepository must be initialized" }
                    .saveTrack(track)
            }
        }
    }

    companion object {
        /**
         * Added to the base route color's HSL lightness for the non-Elite casing, then clamped to
         * 0..1.
         */
        private const val SEGMENT_LIGHTNESS_SHIFT = -0.2f
    }
}
