/*
 * Smooths raw GPS track points, derives statistics, distance splits and chart series from them,
 * and converts track segments to and from a protobuf byte format. Each segment's raw points are
 * averaged by smoothPoint into the segment's cachedPoints, either all at once in reprocessPoints
 * or one point at a time in Track.addPoint. Both paths keep the newest points first in a window of
 * at most 600 and share the same rules for choosing the reference point. processedPoints pads that
 * cache with copies at the segment's start and end times, and the stats, splits and generateStats
 * all read from that padded list. Serialization stores doubles as truncated fixed-point integers
 * and uses -1 for missing values and 0 for missing timestamps.
 */
package com.pelnerix.footpath.tracks

import android.graphics.PointF
import com.pelnerix.footpath.Proto.CoreTrack
import com.pelnerix.footpath.Proto.CoreTrackMetadata
import com.pelnerix.footpath.Proto.CoreTrackMetadataPoint
import com.pelnerix.footpath.Proto.CoreTrackMotionInterval
import com.pelnerix.footpath.Proto.CoreTrackMotionPoint
import com.pelnerix.footpath.Proto.CoreTrackPoint
import com.pelnerix.footpath.Proto.CoreTrackSegment
import com.pelnerix.footpath.Proto.CoreTrackStatInterval
import com.pelnerix.footpath.api.addingSeconds
import com.pelnerix.footpath.api.clampedTo
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.api.toDouble
import com.pelnerix.footpath.api.toFloat
import com.pelnerix.footpath.models.ContextEventType
import com.pelnerix.footpath.models.DeviceMotionPoint
import com.pelnerix.footpath.models.DistanceUnit
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackMetadata
import com.pelnerix.footpath.models.TrackMotionInterval
import com.pelnerix.footpath.models.TrackPoint
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.models.TrackSegmentSummary
import com.pelnerix.footpath.models.TrackSplit
import com.pelnerix.footpath.models.TrackStatInterval
import com.pelnerix.footpath.models.TrackStats
import com.pelnerix.footpath.utils.GeoLines
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.turf.TurfConversion
import com.mapbox.turf.TurfMeasurement
import timber.log.Timber
import java.util.Date
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

fun TrackSegment.reprocessPoints() {
    // Stats are reset first, so a segment that returns early below keeps empty stats rather than
    // stale ones.
    stats = TrackStats()

    // Without a start time no smoothing is done, and the raw points become the cache unchanged.
    // smoothPoint would reject every point in this case anyway.
    if (startTime == null) {
        cachedPoints = points
        return
    }

    val processedPoints = mutableListOf<TrackPoint>()

    val startDate = Date()
    // Newest-first window of raw points: each point goes in at index 0 and the oldest drops off
    // past 600 entries. smoothPoint's search and its take() of the newest entries rely on this
    // order, and on the current point being at index 0.
    val displayPoints = mutableListOf<TrackPoint>()

    var oldPoint: TrackPoint? = null
    for (point in points) {
        displayPoints.add(0, point)
        if (displayPoints.size > MAX_SMOOTHING_WINDOW_SIZE) {
            displayPoints.removeLast()
        }

        // smoothPoint returns null to drop the point, a new averaged point, or the last entry of
        // processedPoints after updating it in place. In the last case that same object is
        // appended again.
        val smoothedPoint = smoothPoint(this, point, displayPoints, processedPoints, oldPoint)
        if (smoothedPoint != null) {
            processedPoints.add(smoothedPoint)
            // oldPoint is the reference for distance, speed and course. It moves only to points
            // whose speed is not 0.0, so points that smoothPoint marked stationary never become
            // the reference. The first accepted point always does, even though its speed is still
            // null.
            if (oldPoint == null || smoothedPoint.speed != 0.0) {
                oldPoint = smoothedPoint
            }
        }
    }

    cachedPoints = processedPoints

    // The elapsed-time check keeps the points-per-second figure in the log from dividing by zero.
    val duration = Date().secondsSince(startDate)
    if (duration > 0) {
        Timber.d("Processed ${points.size} points to ${cachedPoints!!.size} in ${duration.toInt()}s: ${(points.size / duration).toInt()} points/sec")
    }

    // The pairs include the start and end padding copies. Those add the time between the segment
    // boundaries and the first and last points, with zero distance.
    val modifiedPoints = this.processedPoints()

    stats = TrackStats()
    if (modifiedPoints.size > 1) {
        // Each consecutive pair adds its distance, time and climb to stats. With fewer than two
        // points, stats stay empty.
        for (i in 0 until modifiedPoints.size - 1) {
            accumulateStats(this, modifiedPoints[i], modifiedPoints[i + 1])
        }
    }
}

/**
 * Adds one pair's contribution to the segment's running stats: Turf distance in meters, elapsed
 * seconds, elevation change, and the second point's speed for the moving-time test. addPoint uses
 * it to update the stats incrementally instead of rebuilding them.
 */
private fun accumulateStats(track: TrackSegment, point1: TrackPoint, point2: TrackPoint) {
    val distance = TurfMeasurement.distance(point2.coordinate, point1.coordinate, "meters")
    val duration = point2.timestamp.secondsSince(point1.timestamp)
    val elevationDifference = point2.elevation - point1.elevation
    track.stats = track.stats.plus(
        TrackStats.from(
            distance,
            duration,
            elevationDifference,
            point2.speed,
        )
    )
}

private fun toProtoInterval(interval: TrackStatInterval): CoreTrackStatInterval {
    val protoBuilder = CoreTrackStatInterval.newBuilder()
    // Duration is stored in whole milliseconds, truncated. A null count or distance is written as
    // -1, and distance is truncated to whole meters.
    protoBuilder.setTimestamp(interval.timestamp.millis)
    // For example, 2.5678 s is stored as 2567.
    protoBuilder.setDuration((interval.duration * 1000.0).toInt())
    protoBuilder.setCount(interval.count ?: -1)
    protoBuilder.setDistance(interval.distance?.toInt() ?: -1)
    return protoBuilder.build()
}

// -1 marks a missing count or distance
private fun fromProtoInterval(interval: CoreTrackStatInterval): TrackStatInterval {
    // A stored timestamp of 0 reads back as null through date, so !! throws for such an interval.
    val timestamp = interval.timestamp.date!!
    // Milliseconds go back to seconds, so 2567 reads as 2.567 and the sub-millisecond part lost on
    // writing stays lost.
    val duration = interval.duration / 1000.0
    val count = if (interval.count == -1) null else interval.count
    val distance = if (interval.distance == -1) null else interval.distance.toDouble()
    return TrackStatInterval(timestamp, duration, count, distance)
}

// 0 stands for a missing date
private val Long.date: Date?
    get() = if (this == 0L) null else Date(this)

/**
 * A null date is written as 0, the inverse of date, so a missing start or end time reads back as
 * null.
 */
private val Date?.millis: Long
    get() = this?.time ?: 0L

/**
 * Appends a live point to the last segment and updates that segment's smoothed cache and stats
 * incrementally, then refreshes the track totals. trackPoints.last() throws if the track has no
 * segments.
 */
fun Track.addPoint(point: TrackPoint) {
    val trackSegment = trackPoints.last()
    // The cache is built first, so the incremental steps below always continue from a fully
    // reprocessed segment.
    if (trackSegment.cachedPoints == null) {
        trackSegment.reprocessPoints()
    }

    // Points are recorded only when the segment has a start time and the point is not earlier than
    // it. Otherwise only updateStats runs.
    if (trackSegment.startTime != null && point.timestamp >= trackSegment.startTime!!) {
        val lastPoint = trackSegment.points.lastOrNull()
        // A point older than the last raw point is dropped, which keeps points in time order for
        // the binary search and the pairwise stats.
        if (lastPoint != null && point.timestamp < lastPoint.timestamp) {
            Timber.d("Ignoring point out of order ${point.timestamp} < ${lastPoint.timestamp}")
        } else {
            trackSegment.points.add(point)
            // This is the same newest-first window as in reprocessPoints, but here it lives on the
            // segment and persists between calls.
            trackSegment.displayPoints.add(0, point)
            if (trackSegment.displayPoints.size > MAX_SMOOTHING_WINDOW_SIZE) {
                trackSegment.displayPoints.removeLast()
            }

            // The segment's stored reference point is seeded from the last cached point when
            // unset. That happens after a reprocess, which tracks its reference only in a local
            // variable.
            var lastPoint = trackSegment.lastPoint
            if (lastPoint == null) {
                lastPoint = trackSegment.cachedPoints?.lastOrNull()
            }

            trackSegment.lastPoint = lastPoint
            // The snapshot is taken before smoothing, so smoothPoint sees the cache without the
            // new point and lastOrNull below gives the previous entry. toList copies the list but
            // not the points, so an in-place update by smoothPoint is visible through it.
            val cachedPoints = trackSegment.cachedPoints?.toList()
            if (cachedPoints != null) {
                val smoothedPoint = smoothPoint(
                    trackSegment,
                    point,
                    trackSegment.displayPoints,
                    cachedPoints,
                    trackSegment.lastPoint,
                )
                if (smoothedPoint != null) {
                    trackSegment.cachedPoints?.add(smoothedPoint)
                    // Same reference-point rule as reprocessPoints: points with a speed of 0.0
                    // never replace an existing reference.
                    if (trackSegment.lastPoint == null || smoothedPoint.speed != 0.0) {
                        trackSegment.lastPoint = smoothedPoint
                    }

                    // When smoothPoint returned the previous cached point itself, both arguments
                    // are that one object, so the pair adds zero distance and zero duration.
                    cachedPoints.lastOrNull()?.let {
                        accumulateStats(trackSegment, it, smoothedPoint)
                    }
                }
            }
        }
    }

    // Runs even when the point was rejected, so the track's times and totals always come from its
    // current segments.
    updateStats()
}

/**
 * Gives the smoothed points padded to the segment boundaries, building the cache lazily on first
 * use. For example, with a start time of t=0 and a first point at t=5 s, the inserted copy makes
 * the first pair span 5 s with zero distance.
 */
fun TrackSegment.processedPoints(): MutableList<TrackPoint> {
    if (cachedPoints == null) {
        reprocessPoints()
    }

    // The returned list is a copy of the segment's cached list.
    val cachedPoints = this.cachedPoints!!.toMutableList()
    // An empty cache is returned without padding, and splits treats such a segment as a pause.
    if (cachedPoints.size > 0) {
        // A copy of the first point stamped with the segment start time is inserted at the front,
        // and a copy of the last stamped with the end time is appended. This makes the pairwise
        // stats span the whole segment.
        startTime?.let { startTime ->
            val firstPoint = cachedPoints.first()
            cachedPoints.add(0, firstPoint.copyAt(startTime))
        }

        endTime?.let { endTime ->
            val lastPoint = cachedPoints.last()
            cachedPoints.add(lastPoint.copyAt(endTime))
        }
    }

    return cachedPoints
}

/**
 * Builds a new point instead of retiming this one, so the cached point keeps its own timestamp.
 */
private fun TrackPoint.copyAt(time: Date): TrackPoint {
    val copy = TrackPoint(time, coordinate)
    copy.elevation = elevation
    copy.relativeAltitude = relativeAltitude
    copy.speed = speed
    copy.course = course
    copy.horizontalAccuracy = horizontalAccuracy
    copy.verticalAccuracy = verticalAccuracy
    return copy
}

/**
 * Finds the time taken for each full split distance across all segments, interpolating the
 * crossing time inside the pair of points where a boundary falls. Segments with no points still
 * add their duration to the elapsed time.
 */
fun Track.splits(
    type: DistanceUnit,
    splitDistancePluralValue: Double,
    includePartialSplit: Boolean
): List<TrackSplit> {
    // A unit measured in minutes is not a distance, so there are no distance splits for it.
    if (type == DistanceUnit.Minute) {
        return emptyList()
    }

    val splits = mutableListOf<TrackSplit>()

    var distanceCounter = 0.0

    // Turf converts the split length to meters by the unit's plural name. For example, 1 mile
    // becomes about 1609.34 m.
    val splitDistance = TurfConversion.convertLength(splitDistancePluralValue, type.getPluralName(), "meters")
    var nextSplitDistance = splitDistance

    var durationCounter = 0.0
    // Cumulative elapsed seconds at the most recent split boundary. Each split's own duration is
    // measured from this point.
    var previousSplitTime = 0.0

    for (trackPoints in this.trackPoints) {
        val points = trackPoints.processedPoints()
        if (points.isEmpty()) { // pause
            if (trackPoints.startTime != null && trackPoints.endTime != null) {
                val segmentDuration = trackPoints.endTime!!.secondsSince(trackPoints.startTime!!)
                durationCounter += segmentDuration
            }

            continue
        }

        var previousPoint = points.first()

        // The time reference starts at the segment start. Because processedPoints puts a copy at
        // that time first, the first delta is 0.
        var previousTimestamp = trackPoints.startTime ?: points.first().timestamp
        for (point in points) {
            // On the first iteration the first point is compared with itself, giving 0 m.
            val distance = TurfMeasurement.distance(previousPoint.coordinate, point.coordinate, "meters")
            val deltaDuration = point.timestamp.secondsSince(previousTimestamp)
            previousTimestamp = point.timestamp
            previousPoint = point
            val nextDistanceCounter = distanceCounter + distance

            // A loop rather than an if, so a single long pair can complete several splits. Because
            // the loop exits only once nextSplitDistance is at least the new counter,
            // distanceCounter never exceeds nextSplitDistance on entry. That means distance is
            // above 0 whenever the loop body runs.
            while (nextDistanceCounter > nextSplitDistance) {
                // Fraction of this pair lying before the boundary. For example, with 900 m
                // covered, a 250 m pair and a 1000 m split, (1000 - 900) / 250 = 0.4, so a 10 s
                // pair crosses the boundary at 4 s.
                val percentage = (nextSplitDistance - distanceCounter) / distance

                val durationOffset = percentage * deltaDuration
                val offsetDuration = durationCounter + durationOffset

                // The arguments are: the unit, the split length, the time for this split, the
                // cumulative distance at the boundary, and the cumulative time at the boundary.
                val split = TrackSplit(
                    type,
                    splitDistance,
                    offsetDuration - previousSplitTime,
                    nextSplitDistance,
                    offsetDuration
                )
                splits.add(split)
                nextSplitDistance += splitDistance
                previousSplitTime = offsetDuration
            }

            durationCounter += deltaDuration
            distanceCounter = nextDistanceCounter
        }

        // processedPoints already appended a copy stamped at endTime, so previousTimestamp equals
        // endTime here and this adds 0 whenever endTime is set.
        trackPoints.endTime?.let {
            val lastDuration = it.secondsSince(previousTimestamp)
            durationCounter += lastDuration
        }
    }

    // The remainder past the last full boundary is reported with its time scaled up to a full
    // split length. For example, 500 m of a 1000 m split in 240 s gives 0.5 and a time of 480 s.
    if (includePartialSplit) {
        val previousSplitDistance = nextSplitDistance - splitDistance
        val partialSplitDistance = distanceCounter - previousSplitDistance
        val percentage = partialSplitDistance / splitDistance
        // With no remaining distance, the time is set to 0 instead of dividing by zero.
        val partialSplitTime = if (percentage != 0.0) {
            (durationCounter - previousSplitTime) / percentage
        } else 0.0
        val split = TrackSplit(
            type,
            partialSplitDistance,
            partialSplitTime,
            distanceCounter,
            durationCounter
        )
        splits.add(split)
    }

    return splits
}

/**
 * Averages the point with nearby recent raw points, then decides whether the averaged point is
 * kept, dropped, or folded into the last cached point as a stationary stretch.
 */
private fun smoothPoint(
    trackSegment: TrackSegment,
    point: TrackPoint,
    displayPoints: List<TrackPoint>,
    cachedPoints: List<TrackPoint>,
    lastPoint: TrackPoint?
): TrackPoint? {
    if (trackSegment.startTime == null) {
        return null
    }

    // The comparator returns 0 for an element at most 10.2 s older and at most 0.2 s newer than
    // the point and within 0.6 m of it. It returns -1 for an element that is older still, and 1
    // for one that is newer or farther. Both callers put the point itself at index 0. For example,
    // a match at index 4 gives 5, and the five newest points are averaged.
    val index =
        displayPoints.binarySearch { other ->
            val timeInterval =
                point.timestamp.time / 1000.0 - other.timestamp.time / 1000.0
            if (timeInterval > 10 + 0.2) {
                -1
            } else if (timeInterval < -0.2) {
                1
            } else if (TurfMeasurement.distance(point.coordinate, other.coordinate, "meters") > .6) {
                1
            } else {
                0
            }
        } + 1
    // The search result plus one is capped at the window size, and then that many of the newest
    // points are averaged. A miss (a negative result) averages the point alone.
    val smoothingPoints = displayPoints.take(kotlin.math.min(index, displayPoints.size).coerceAtLeast(1))
    // Large windows are thinned by a whole-number stride plus the last element, so the count is
    // near 25 but not exactly 25. For example, 100 points give a stride of 4: indices 0 to 96 (25
    // points) plus index 99, for 26 points in all.
    val smoothingPointsSample = if (smoothingPoints.size > 25) {
        val sampledPoints = mutableListOf<TrackPoint>()
        val sampleSize = 25
        val sampleRate = smoothingPoints.size / sampleSize
        val range = 0 until smoothingPoints.size - 1
        for (value in range step sampleRate) {
            sampledPoints.add(smoothingPoints[value])
        }
        sampledPoints.add(smoothingPoints.last())
        sampledPoints
    } else {
        smoothingPoints
    }

    // The sample always has at least one entry, because displayPoints is non-empty in both callers
    // and take() asks for at least one.
    val length = smoothingPointsSample.size.toDouble()
    var timestampSum = 0.0
    var latitudeSum = 0.0
    var longitudeSum = 0.0
    var longitudeSquareSum = 0.0
    var latitudeSquareSum = 0.0
    var elevationSum = 0.0
    var relativeAltitudeSum = 0.0
    var horizontalAccuracySum = 0.0
    var verticalAccuracySum = 0.0
    // Timestamps are averaged as seconds, so the smoothed point carries the mean time of its
    // sample rather than the raw point's time.
    smoothingPointsSample.forEach { point ->
        timestampSum += point.timestamp.time / 1000.0

        latitudeSum += point.coordinate.latitude()
        latitudeSquareSum += point.coordinate.latitude() * point.coordinate.latitude()

        longitudeSum += point.coordinate.longitude()
        longitudeSquareSum += point.coordinate.longitude() * point.coordinate.longitude()
        elevationSum += point.elevation
        relativeAltitudeSum += point.relativeAltitude
        horizontalAccuracySum += point.horizontalAccuracy
        verticalAccuracySum += point.verticalAccuracy
    }
    val timestamp = timestampSum / length
    val latitudeMean = latitudeSum / length
    val longitudeMean = longitudeSum / length

    // The square root of E[x²] minus the squared mean is the population standard deviation in
    // degrees. Rounding can make the inside slightly negative, and the resulting NaN is replaced
    // by 0.
    var longitudeVariance =
        sqrt(longitudeSquareSum / length - (longitudeMean * longitudeMean))
    if (longitudeVariance.isNaN()) longitudeVariance = 0.0

    var latitudeVariance = sqrt(latitudeSquareSum / length - (latitudeMean * latitudeMean))
    if (latitudeVariance.isNaN()) latitudeVariance = 0.0

    // The combined spread in degrees is scaled by about 111 km per degree into meters. For
    // example, a spread of 0.00009° becomes about 10 m.
    val error = sqrt((latitudeVariance).pow(2.0) + (longitudeVariance).pow(2.0))
    val horizontalAccuracy = error * 111111.111

    val smoothedPoint = TrackPoint(
        Date((timestamp * 1000).toLong()),
        Point.fromLngLat(longitudeMean, latitudeMean)
    )
    smoothedPoint.elevation = elevationSum / length
    smoothedPoint.relativeAltitude = relativeAltitudeSum / length
    smoothedPoint.horizontalAccuracy = horizontalAccuracySum / length
    smoothedPoint.verticalAccuracy = verticalAccuracySum / length
    // course briefly holds the spread estimate before it is cleared. From here on,
    // finalHorizontalAccuracy is the spread of the sample in meters, while
    // smoothedPoint.horizontalAccuracy is the mean of the reported accuracies.
    smoothedPoint.course = horizontalAccuracy

    val finalHorizontalAccuracy = smoothedPoint.course!!
    smoothedPoint.course = null

    var distance = 0.0
    var timeInterval = 0.0
    // With a reference point, the code computes the distance in meters, the elapsed seconds, the
    // bearing from the reference, and the speed in meters per second. Without one, speed stays
    // null and distance and time stay 0.
    if (lastPoint != null) {
        distance = GeoLines.distanceMeters(
            smoothedPoint.coordinate,
            lastPoint.coordinate,
        )
        timeInterval = smoothedPoint.timestamp.secondsSince(lastPoint.timestamp)
        smoothedPoint.course = GeoLines.bearing(
            lastPoint.coordinate,
            smoothedPoint.coordinate
        )
        smoothedPoint.speed = distance / timeInterval
    }

    // The first accepted point needs either a mean reported accuracy under 30 or a spread strictly
    // between 0 and 10 m. A single-point sample has a spread of 0, so only the first test can
    // admit it.
    if (lastPoint == null
        && (smoothedPoint.horizontalAccuracy < MAX_HORIZONTAL_ACCURACY_ALLOWED
                || (finalHorizontalAccuracy > 0
                && finalHorizontalAccuracy < HIGH_HORIZONTAL_ACCURACY_ALLOWED))
    ) {
        return smoothedPoint
    }

    // Later points need a non-empty cache and either a mean reported accuracy under 30 or a spread
    // under 35 m. Points failing these tests are dropped at the end.
    if (cachedPoints.isNotEmpty() && (smoothedPoint.horizontalAccuracy < MAX_HORIZONTAL_ACCURACY_ALLOWED || finalHorizontalAccuracy < 35)) {
        val lastCachedPoint = cachedPoints.last()
        // Points less than 1 s after the reference are dropped, and this also catches the case
        // with no reference, where timeInterval stays 0. A move beyond max(4, spread) meters keeps
        // the point. For example, a 2 m spread needs more than 4 m, and an 8 m spread needs more
        // than 8 m.
        if (timeInterval < 1) {
            return null
        } else if (distance > kotlin.math.max(4.0, finalHorizontalAccuracy)) {
            return smoothedPoint
        }

        // Only points with a reference reach this line, so speed is set. A slow point under 0.22
        // m/s stretches the last cached point forward in time and marks it with speed 0.0, which
        // stops callers from making it the reference. Faster points that moved too little are
        // dropped.
        return if (smoothedPoint.speed!! < STATIONARY_SPEED_THRESHOLD) {
            lastCachedPoint.timestamp = smoothedPoint.timestamp
            lastCachedPoint.speed = 0.0
            lastCachedPoint
        } else {
            null
        }
    }

    return null
}

/**
 * Copies the first segment's start and last segment's end time, then sums the eight listed fields
 * over all segments. Other TrackStats fields keep their defaults.
 */
fun Track.updateStats() {
    startTime = trackPoints.firstOrNull()?.startTime
    endTime = trackPoints.lastOrNull()?.endTime

    val stats = TrackStats()
    stats.duration = trackPoints.sumOf { it.duration }
    stats.distance = trackPoints.sumOf { it.distance }
    stats.ascent = trackPoints.sumOf { it.ascent }
    stats.ascentDistance = trackPoints.sumOf { it.ascentDistance }
    stats.ascentDuration = trackPoints.sumOf { it.ascentDuration }
    stats.descent = trackPoints.sumOf { it.descent }
    stats.descentDistance = trackPoints.sumOf { it.descentDistance }
    stats.descentDuration = trackPoints.sumOf { it.descentDuration }
    this.stats = stats
}

fun TrackStats.Companion.from(
    distance: Double,
    duration: Double,
    elevationDifference: Double,
    speed: Double?
): TrackStats {
    val stats = TrackStats()
    // grade is used only inside the distance > 0 branch, so a zero distance never affects the
    // result.
    val grade = elevationDifference / distance
    stats.distance = distance
    stats.duration = duration
    // A pair counts as moving only when the second point's speed exceeds 0.44 m/s. A null speed
    // counts as stationary.
    stats.movingDuration = if ((speed ?: 0.0) > 0.44) duration else 0.0
    if (distance > 0) {
        // A flat pair takes the ascent branch with an ascent of 0. Grades of 1% or less count
        // toward height but not toward climbing distance or time. For example, a 2 m rise over 100
        // m is a 0.02 grade, giving an ascent of 2 and an ascentDistance of 100.
        if (elevationDifference >= 0) {
            stats.ascent = elevationDifference
            if (abs(grade) > 0.01) {
                stats.ascentDistance += distance
                stats.ascentDuration += duration
            }
        } else {
            // Descent accumulates as a negative number.
            stats.descent += elevationDifference
            if (abs(grade) > 0.01) {
                stats.descentDistance += distance
                stats.descentDuration += duration
            }
        }
    }
    return stats
}

/**
 * Sums the pairwise stats over consecutive points. Fewer than two points give empty stats.
 */
fun TrackStats.Companion.from(points: List<TrackPoint>): TrackStats {
    var stats = TrackStats()
    for (i in 1 until points.size) {
        val fromPoint = points[i - 1]
        val toPoint = points[i]
        val distance = TurfMeasurement.distance(fromPoint.coordinate, toPoint.coordinate, "meters")
        val duration = toPoint.timestamp.secondsSince(fromPoint.timestamp)
        val elevationDifference = toPoint.elevation - fromPoint.elevation
        // Relative altitude is preferred for the climb. The existing fallback applies only when
        // both points have exactly 0.0.
        var relativeAltitudeDifference = toPoint.relativeAltitude - fromPoint.relativeAltitude
        // Without relative altitudes the elevation difference is used instead
        if (toPoint.relativeAltitude == 0.0 && fromPoint.relativeAltitude == 0.0) {
            relativeAltitudeDifference = elevationDifference
        }
        stats = stats.plus(from(distance, duration, relativeAltitudeDifference, toPoint.speed))
    }
    return stats
}

/**
 * For each segment, builds chart series over time (distance, speed, elevation, heart rate,
 * cadence) and stats from window-smoothed points, then sums the segment stats into the track.
 */
fun Track.generateStats() {
    val segmentSummaries = mutableListOf<TrackSegmentSummary>()

    val segmentStats = mutableListOf<TrackStats>()
    for (trackPoints in this.trackPoints) {
        val points = trackPoints.processedPoints().toList()

        // Missing segment boundaries fall back to the first and last processed point times.
        val startTime = trackPoints.startTime ?: points.firstOrNull()?.timestamp
        val endTime = trackPoints.endTime ?: points.lastOrNull()?.timestamp
        // A segment with no times at all adds neither stats nor a summary.
        if (startTime != null && endTime != null) {
            val totalDuration = endTime.secondsSince(startTime)

            // An empty segment with times adds zero stats but no summary.
            if (points.isEmpty()) {
                segmentStats.add(TrackStats.from(0.0, 0.0, 0.0, null))
                continue
            }

            val stats = TrackStats.from(points)
            // The stationary cut-off is raised to a tenth of the mean moving speed. For example,
            // 5000 m over 2000 s of moving time gives 2.5 m/s and a cut-off of 0.25.
            val speedThreshold =
                kotlin.math.max(STATIONARY_SPEED_THRESHOLD, stats.distance / stats.movingDuration / 10)

            var distance = 0.0
            val displayPoints = mutableListOf<TrackPoint>()
            val segmentSummary = TrackSegmentSummary(startTime, endTime)

            val numPoints = points.size
            for (i in 0 until numPoints) {
                val prevPoint = points[max(0, i - 1)]
                val point = points[i]

                // The window grows outward from i until the first point farther than 50 m or more
                // than 20 s away. Both bounds include i itself.
                var start = i
                var end = i
                for (idx in i downTo 0) {
                    if (TurfMeasurement.distance(point.coordinate, points[idx].coordinate, "meters") > 50 ||
                        point.timestamp.time - points[idx].timestamp.time > 20000.0
                    ) {
                        break
                    }
                    start = idx
                }

                for (idx in i until numPoints) {
                    if (TurfMeasurement.distance(point.coordinate, points[idx].coordinate, "meters") > 50 ||
                        points[idx].timestamp.time - point.timestamp.time > 20000.0
                    ) {
                        break
                    }
                    end = idx
                }

                val pointsSpan = points.slice(start..end)
                val duration = point.timestamp.secondsSince(startTime).toFloat()
                // Cumulative path length. On the first iteration prevPoint is the point itself,
                // which adds 0.
                distance += TurfMeasurement.distance(point.coordinate, prevPoint.coordinate, "meters")

                val speed = point.speed ?: 0.0
                // Speeds under the cut-off plot as 0. Otherwise the point's speed is replaced by
                // the mean of the window speeds above the cut-off.
                val movingSpeed = if (speed < speedThreshold) {
                    0.0
                } else {
                    pointsSpan.mapNotNull {
                        it.speed
                    }.filter {
                        it > speedThreshold
                    }.average()
                }

                // Elevation and relative altitude are averaged over the same 50 m, 20 s window.
                val elevation = pointsSpan.map { it.elevation }.average()
                val relativeAltitude =
                    pointsSpan.map { it.relativeAltitude }.average()
                segmentSummary.coordinates += point.coordinate
                segmentSummary.distances += PointF(
                    duration,
                    distance.toFloat()
                )
                segmentSummary.speeds += PointF(
                    duration,
                    movingSpeed.toFloat()
                )
                segmentSummary.elevations += PointF(
                    duration,
                    elevation.toFloat()
                )

                // The summary points keep the smoothed elevations but the raw speeds, and they
                // feed the segment's TrackStats below.
                val summaryPoint = TrackPoint(point.timestamp, point.coordinate)
                summaryPoint.elevation = elevation
                summaryPoint.relativeAltitude = relativeAltitude
                summaryPoint.speed = point.speed
                displayPoints.add(summaryPoint)
            }

            // Heart-rate series: x is seconds since segment start, y is the interval count, with
            // missing counts plotted as 0.
            segmentSummary.heartrates = trackPoints.hr.map { interval ->
                PointF(
                    interval.timestamp.secondsSince(startTime).toFloat(),
                    (interval.count ?: 0).toFloat()
                )
            }

            // Step intervals longer than 3 s are split in two: a step-free lead-in, then a final
            // 2.563 s piece that carries all the steps. For example, 10 s with 20 steps becomes
            // 7.437 s with 0 steps and 2.563 s with 20 steps.
            val stepIntervalsToProcess = mutableListOf<TrackStatInterval>()
            val stepsStatInterval = 2.563
            for (interval in trackPoints.steps) {
                if (interval.duration > 3) {
                    val intervalDuration = interval.duration - stepsStatInterval
                    stepIntervalsToProcess.add(
                        TrackStatInterval(
                            interval.timestamp,
                            intervalDuration,
                            0,
                            0.0
                        )
                    )
                    stepIntervalsToProcess.add(
                        TrackStatInterval(
                            interval.timestamp.addingSeconds(intervalDuration),
                            stepsStatInterval,
                            interval.count,
                            interval.distance
                        )
                    )
                } else {
                    stepIntervalsToProcess.add(interval)
                }
            }

            var runningCadence: Double? = null
            for (i in stepIntervalsToProcess.indices) {
                val stepInterval = stepIntervalsToProcess[i]
                val intervalStartTime = stepInterval.timestamp
                val intervalEndTime = stepInterval.timestamp.addingSeconds(stepInterval.duration)

                val intervalMidpoint = stepInterval.timestamp.addingSeconds(stepInterval.duration * 0.5)

                // The neighboring intervals are those whose gap to this one is at most 20 s,
                // scanning outward until the first larger gap.
                var intervalStart = i
                var intervalEnd = i

                for (idx in i downTo 0) {
                    val idxInterval = stepIntervalsToProcess[idx]
                    val idxEndTime = idxInterval.timestamp.addingSeconds(idxInterval.duration)
                    if (intervalStartTime.secondsSince(idxEndTime) > 20) {
                        break
                    }
                    intervalStart = idx
                }

                for (idx in i until stepIntervalsToProcess.size) {
                    val idxInterval = stepIntervalsToProcess[idx]
                    if (idxInterval.timestamp.secondsSince(intervalEndTime) > 20) {
                        break
                    }
                    intervalEnd = idx
                }

                val intervalsSpan = stepIntervalsToProcess.slice(intervalStart..intervalEnd)
                // Each cadence value is plotted at its interval's midpoint, clamped to the
                // segment's span.
                val duration = intervalMidpoint.secondsSince(startTime).clampedTo(0.0..totalDuration)

                val sanitizedIntervals = mutableListOf<TrackStatInterval>().apply {
                    for (interval in intervalsSpan) {
                        // Intervals outside 10 to 240 steps per minute are left out of the
                        // average. For example, 20 steps in 10 s is 120 and is kept.
                        val spm = (interval.count ?: 0) / interval.duration * 60
                        if (spm < 10 || spm > 240) {
                            continue
                        }

                        add(interval)
                    }
                }

                // Total steps over total seconds, so the cadence here is in steps per second.
                val cadenceDuration = sanitizedIntervals.fold(0.0) { acc, cur -> acc + (cur.count ?: 0) }
                val durationSum = sanitizedIntervals.fold(0.0) { acc, cur -> acc + cur.duration }
                var cadence = if (durationSum > 0) {
                    cadenceDuration / durationSum
                } else {
                    0.0
                }

                // The interval's own rate must also be within 10 to 240 per minute. Intervals of 1
                // s or less count as rate 0, which zeroes the cadence.
                val serverCadenceDuration = if (stepInterval.duration > 1) (stepInterval.count ?: 0) / stepInterval.duration else 0.0
                val serverCadence = serverCadenceDuration * 60
                if (serverCadence < 10 || serverCadence > 240) {
                    cadence = 0.0
                }

                // Exponential blend at 0.5, seeded with the first value so the first output equals
                // it. For example, a running value of 2.0 and a new value of 3.0 give 2.5.
                if (cadence > 0.0) {
                    if (runningCadence == null) {
                        runningCadence = cadence
                    }

                    val blendRate = 0.5
                    runningCadence = cadence * (1.0 - blendRate) + runningCadence!! * blendRate
                    segmentSummary.cadences += PointF(
                        duration.toFloat(),
                        runningCadence.toFloat()
                    )
                } else {
                    // A zero is plotted but does not reset the running value.
                    segmentSummary.cadences += PointF(duration.toFloat(), 0.0f)
                }
            }

            // Each series is thinned by polyline simplification: coordinates at a tolerance of
            // 0.00001 degrees, and the time series at 0.01 in their own units, after conversion
            // for simplify and back.
            segmentSummary.coordinates =
                PolylineUtils.simplify(segmentSummary.coordinates, 0.00001)
            segmentSummary.distances = PolylineUtils.simplify(
                segmentSummary.distances.toDouble(),
                0.01
            ).toFloat()
            segmentSummary.elevations = PolylineUtils.simplify(
                segmentSummary.elevations.toDouble(),
                0.01
            ).toFloat()
            segmentSummary.speeds = PolylineUtils.simplify(
                segmentSummary.speeds.toDouble(),
                0.01
            ).toFloat()
            segmentSummary.cadences = PolylineUtils.simplify(
                segmentSummary.cadences.toDouble(),
                0.01
            ).toFloat()
            segmentSummary.heartrates = PolylineUtils.simplify(
                segmentSummary.heartrates.toDouble(),
                0.01
            ).toFloat()

            segmentSummaries.add(segmentSummary)

            // Stats come from the summary points, so the climb uses window-averaged elevations.
            var trackStats = TrackStats.from(displayPoints)
            // Calorie counts are divided by 1000 and summed. When there are none, the calories
            // stay at TrackStats' default.
            if (trackPoints.calories.isNotEmpty()) {
                trackStats.calories = trackPoints.calories.sumOf { calorieInterval ->
                    (calorieInterval.count ?: 0) / 1000.0
                }
            }

            segmentStats.add(trackStats)
        }
    }

    // reduce needs at least one entry, so it throws when no segment has a start and end time.
    this.stats = segmentStats.reduce { acc, trackStats -> acc.plus(trackStats) }
    this.segmentSummaries = segmentSummaries
}

/**
 * Decodes the stored track back into segments, reversing serialize's fixed-point scaling. Raw
 * points are restored, and the smoothed cache is built later on demand.
 */
fun TrackSegment.Companion.parse(data: ByteArray): List<TrackSegment> {
    val proto = CoreTrack.parseFrom(data)
    val segments = mutableListOf<TrackSegment>()
    for (protoSegment in proto.segmentsList) {
        val segment = TrackSegment()
        // A stored 0 gives a null start or end.
        segment.startTime = protoSegment.startTimestamp.date
        segment.endTime = protoSegment.endTimestamp.date

        val trackPoints = mutableListOf<TrackPoint>()
        for (protoPoint in protoSegment.pointsList) {
            // Coordinates are in hundred-thousandths of a degree (4712345 reads as 47.12345) and
            // elevation is in hundredths. A zero point timestamp makes !! throw.
            val point = TrackPoint(
                protoPoint.timestamp.date!!,
                Point.fromLngLat(
                    protoPoint.longitude5 / 100000.0,
                    protoPoint.latitude5 / 100000.0
                )
            )
            // Speed is in thousandths and course in tenths, with -1 read back as null.
            point.elevation = protoPoint.elevation / 100.0
            point.speed = if (protoPoint.speed == -1) null else protoPoint.speed / 1000.0
            point.course = if (protoPoint.course == -1) null else protoPoint.course / 10.0
            point.horizontalAccuracy = protoPoint.horizontalAccuracy.toDouble()
            point.verticalAccuracy = protoPoint.verticalAccuracy.toDouble()
            point.relativeAltitude = protoPoint.relativeAltitude / 100.0
            trackPoints.add(point)
        }

        segment.points = trackPoints

        segment.hr = protoSegment.hrList.map { heartRateInterval ->
            fromProtoInterval(heartRateInterval)
        }.toMutableList()
        segment.steps = protoSegment.stepsList.map { stepInterval ->
            fromProtoInterval(stepInterval)
        }.toMutableList()
        segment.calories = protoSegment.caloriesList.map { caloriesInterval ->
            fromProtoInterval(caloriesInterval)
        }.toMutableList()
        // Metadata types are matched by their stored value, and unmatched values become Unknown.
        segment.metadata = protoSegment.metadataList.map { protoMetadata ->
            val type = ContextEventType.values().firstOrNull {
                it.value == protoMetadata.type
            } ?: ContextEventType.Unknown
            TrackMetadata(protoMetadata.timestamp.date!!, type, protoMetadata.value)
        }.toMutableList()
        segment.motionIntervals = protoSegment.motionIntervalsList.map { protoInterval ->
            TrackMotionInterval(
                protoInterval.timestamp.date!!,
                protoInterval.duration / 1000.0
            )
        }.toMutableList()
        // Acceleration and attitude components are stored in thousandths.
        segment.deviceMotionPoints = protoSegment.motionPointsList.map { protoPoint ->
            val acceleration = DeviceMotionPoint.Acceleration(
                protoPoint.acceleration.x / 1000.0,
                protoPoint.acceleration.y / 1000.0,
                protoPoint.acceleration.z / 1000.0
            )
            val quarternion = DeviceMotionPoint.Quaternion(
                protoPoint.attitude.w / 1000.0,
                protoPoint.attitude.x / 1000.0,
                protoPoint.attitude.y / 1000.0,
                protoPoint.attitude.z / 1000.0
            )
            DeviceMotionPoint(protoPoint.timestamp.date!!, acceleration, quarternion)
        }.toMutableList()

        segments.add(segment)
    }
    return segments
}

/**
 * Encodes the given segments and the track's id, device metadata and saved flag. Each double is
 * scaled and truncated toward zero, so precision beyond the scale is lost. For example, a latitude
 * of 47.123456 is stored as 4712345.
 */
fun TrackSegment.Companion.serialize(track: Track, segments: List<TrackSegment>): ByteArray {
    val builder = CoreTrack.newBuilder()
    builder.setUuid(track.uuid)

    builder.addAllSegments(segments.map { segment ->
        val protoSegment = CoreTrackSegment.newBuilder()
        // A null start or end is written as 0.
        protoSegment.startTimestamp = segment.startTime.millis
        protoSegment.endTimestamp = segment.endTime.millis

        val protoPoints = mutableListOf<CoreTrackPoint>()
        // The raw points are stored, not the smoothed cache.
        for (point in segment.points) {
            val protoPoint = CoreTrackPoint.newBuilder()
            protoPoint.timestamp = point.timestamp.millis
            protoPoint.latitude5 = (point.coordinate.latitude() * 100000.0).toInt()
            protoPoint.longitude5 = (point.coordinate.longitude() * 100000.0).toInt()
            protoPoint.elevation = (point.elevation * 100.0).toInt()
            // A null speed or course is written as -1. A speed under 0.001 becomes 0.
            protoPoint.speed = ((point.speed?.let { it * 1000.0 })?.toInt() ?: -1)
            protoPoint.course = ((point.course?.let { it * 10.0 })?.toInt() ?: -1)
            protoPoint.horizontalAccuracy = point.horizontalAccuracy.toInt()
            protoPoint.verticalAccuracy = point.verticalAccuracy.toInt()
            protoPoint.relativeAltitude = (point.relativeAltitude * 100.0).toInt()
            protoPoints.add(protoPoint.build())
        }
        protoSegment.addAllPoints(protoPoints)

        protoSegment.addAllHr(segment.hr.map { heartRateInterval ->
            toProtoInterval(heartRateInterval)
        })

        protoSegment.addAllCalories(segment.calories.map { caloriesInterval ->
            toProtoInterval(caloriesInterval)
        })

        protoSegment.addAllSteps(segment.steps.map { stepInterval ->
            toProtoInterval(stepInterval)
        })

        protoSegment.addAllMetadata(segment.metadata.map { metadata ->
            val protoMetadata = CoreTrackMetadataPoint.newBuilder()
            protoMetadata.timestamp = metadata.timestamp.millis
            protoMetadata.type = metadata.type.value
            protoMetadata.value = metadata.value
            protoMetadata.build()
        })

        protoSegment.addAllMotionIntervals(segment.motionIntervals.map { protoInterval ->
            val protoMotionInterval = CoreTrackMotionInterval.newBuilder()
            protoMotionInterval.timestamp = protoInterval.timestamp.millis
            protoMotionInterval.duration = (protoInterval.duration * 1000.0).toLong()
            protoMotionInterval.build()
        })

        protoSegment.addAllMotionPoints(segment.deviceMotionPoints.map { protoPoint ->
            val protoPointProto = CoreTrackMotionPoint.newBuilder()
            protoPointProto.timestamp = protoPoint.timestamp.millis

            val vector = CoreTrackMotionPoint.Vector3.newBuilder()
            vector.x = (protoPoint.acceleration.x * 1000.0).toInt()
            vector.y = (protoPoint.acceleration.y * 1000.0).toInt()
            vector.z = (protoPoint.acceleration.z * 1000.0).toInt()
            protoPointProto.acceleration = vector.build()

            val quaternion = CoreTrackMotionPoint.Quaternion.newBuilder()
            quaternion.w = (protoPoint.quaternion.w * 1000.0).toInt()
            quaternion.x = (protoPoint.quaternion.x * 1000.0).toInt()
            quaternion.y = (protoPoint.quaternion.y * 1000.0).toInt()
            quaternion.z = (protoPoint.quaternion.z * 1000.0).toInt()
            protoPointProto.attitude = quaternion.build()

            protoPointProto.build()
        })

        protoSegment.build()
    })

    val deviceMetadata = CoreTrackMetadata.newBuilder()
    // Missing device fields are written as empty strings.
    deviceMetadata.device = track.deviceMetadata.device ?: ""
    deviceMetadata.appId = track.deviceMetadata.appId ?: ""
    deviceMetadata.appVersion = track.deviceMetadata.appVersion ?: ""
    deviceMetadata.platform = track.deviceMetadata.platform ?: ""
    deviceMetadata.platformVersion = track.deviceMetadata.platformVersion ?: ""
    deviceMetadata.timezone = track.deviceMetadata.timezone ?: ""
    deviceMetadata.locale = track.deviceMetadata.locale ?: ""
    builder.metadata = deviceMetadata.build()

    // The saved flag is stored in the starred field.
    builder.starred = track.isSaved

    return builder.build().toByteArray()
}

/**
 * Accuracy limits in smoothPoint. A mean reported accuracy under 30 admits a point, and a first
 * point can also qualify with a spread strictly between 0 and 10 m.
 */
private const val MAX_HORIZONTAL_ACCURACY_ALLOWED = 30
private const val HIGH_HORIZONTAL_ACCURACY_ALLOWED = 10
/**
 * The raw-point window holds at most 600 points. The speed cut-off is in meters per second, and
 * generateStats raises it per segment.
 */
private const val MAX_SMOOTHING_WINDOW_SIZE = 600
private const val STATIONARY_SPEED_THRESHOLD = 0.22
