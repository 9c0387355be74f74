/*
 * Builds Mapbox GeoJSON FeatureCollections that decorate route polylines: start and finish points,
 * climbing grade segments, an end-of-route arrow, distance-unit markers and turnaround points.
 * Each function keeps no state and works on its own. Callers pass point lists, plus a Context
 * where localized names are needed. They get back features whose properties, such as "type",
 * "name", "bearing" or "grade", describe what to draw. Lengths are summed leg by leg in meters
 * with TurfMeasurement.distance, and slicing, bearings and offsets come from GeoLines.
 */
package com.pelnerix.footpath.map

import android.content.Context
import android.graphics.PointF
import com.google.gson.JsonObject
import com.pelnerix.footpath.R
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.normalizeX
import com.pelnerix.footpath.utils.toSlopeSegments
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConversion
import com.mapbox.turf.TurfMeasurement
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

object MapFeatures {

    /**
     * For each line, emits a start feature at its first point and then a finish feature at its
     * last point. Empty lines are skipped, and a one-point line gets both markers on the same
     * point.
     */
    fun buildStartFinishMarkers(
        lines: List<List<Point>>,
        context: Context
    ): FeatureCollection {
        val features = mutableListOf<Feature>()

        // Draw start and finish markers to all trails in the route.
        lines.forEach { line ->
            if (line.size < 1) return@forEach

            // Start and finish use separate JsonObject instances so each feature keeps its own
            // "type" and "name".
            val properties = JsonObject()
            properties.addProperty("type", "start")
            properties.addProperty(
                "name", context.getString(R.string.map_data_markers_start_title)
            )
            val startMarker = Feature.fromGeometry(line.first(), properties)
            features.add(startMarker)

            val finishProperties = JsonObject()
            finishProperties.addProperty("type", "finish")
            finishProperties.addProperty(
                "name", context.getString(R.string.map_data_markers_finish_title)
            )
            val finishMarker = Feature.fromGeometry(line.last(), finishProperties)
            features.add(finishMarker)
        }

        return FeatureCollection.fromFeatures(features)
    }

    /**
     * Returns only the climbing stretches of the route, as LineString features that carry their
     * grade and their start and end distance along the route.
     */
    fun buildElevationGrades(
        coordinates: List<Point>,
        elevations: List<PointF>
    ): FeatureCollection {
        val line = LineString.fromLngLats(coordinates)
        var length = 0.0
        // Sums leg distances in meters; with fewer than two coordinates the length stays 0.0.
        if (coordinates.size >= 2) {
            val points = LineString.fromLngLats(coordinates).coordinates()
            var previous: Point = points.first()
            for (p in points.slice(1 until points.size)) {
                length += TurfMeasurement.distance(previous, p, "meters")
                previous = p
            }
        }

        // Calculate slopes for all segment.
        val normalizedElevations = normalizeX(
            elevations, length.toFloat()
        )
        // The total length goes to normalizeX along with the profile. The start and end distances
        // of the resulting segments are then used below as meters along coordinates when slicing.
        val segments = toSlopeSegments(normalizedElevations)

        // Construct line string segments.
        val features = mutableListOf<Feature>()
        // With fewer than two coordinates nothing is sliced and an empty collection is returned.
        if (coordinates.size >= 2) {
            for (segment in segments) {
                // Only grades above 0.03 produce features, so flat stretches and every descent are
                // dropped: a segment at 0.05 is kept, while one at 0.03 or -0.08 is skipped.
                if (segment.grade <= 0.03) continue
                val segmentCoordinates = GeoLines.sliceLine(coordinates, segment.startDistance.toDouble(), segment.endDistance.toDouble())
                val segmentLine = LineString.fromLngLats(segmentCoordinates)
                val properties = JsonObject()
                val segmentGeometry = Feature.fromGeometry(segmentLine, properties)
                properties.addProperty("grade", segment.grade.toFloat())
                properties.addProperty("abs_grade", abs(segment.grade.toFloat()))
                properties.addProperty("start_distance", segment.startDistance.toFloat())
                properties.addProperty("end_distance", segment.endDistance.toFloat())
                features.add(segmentGeometry)
            }
        }

        return FeatureCollection.fromFeatures(features)
    }

    /**
     * Needs at least two coordinates, or the index lookups below throw. Returns the whole line
     * tagged "arrowline", followed by a point at its last coordinate tagged "arrowhead". Both
     * carry the direction of the final leg.
     */
    fun buildArrowhead(coordinates: List<Point>): FeatureCollection {
        // Get the last two points.
        val secondToLast = coordinates[coordinates.size-2]
        val last = coordinates[coordinates.size-1]

        // Determine direction using great-circle bearing.
        val lng1: Double = TurfConversion.degreesToRadians(secondToLast.longitude())
        val lng2: Double = TurfConversion.degreesToRadians(last.longitude())
        val lat1: Double = TurfConversion.degreesToRadians(secondToLast.latitude())
        val lat2: Double = TurfConversion.degreesToRadians(last.latitude())
        // Initial great-circle bearing of the final leg; atan2(a, b) converted to degrees is
        // clockwise from north, in -180..180.
        val a = sin(lng2 - lng1) * cos(lat2)
        val b = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(lng2 - lng1)
        // Subtracting 90 measures the angle from east instead: a final leg heading due east yields
        // 0, due north -90 and due south 90.
        val bearing = TurfConversion.radiansToDegrees(atan2(a, b)) - 90

        // Create point and line geometries for the chevron and arrow.
        val pointProperties = JsonObject()
        pointProperties.addProperty("type", "arrowhead")
        pointProperties.addProperty("bearing", bearing)
        val endPoint = Feature.fromGeometry(coordinates.last(), pointProperties)
        val lineProperties = JsonObject()
        lineProperties.addProperty("type", "arrowline")
        lineProperties.addProperty("bearing", bearing)
        val endLine = Feature.fromGeometry(LineString.fromLngLats(coordinates), lineProperties)

        return FeatureCollection.fromFeatures(arrayOf(endLine, endPoint))
    }

    /**
     * Places a marker at each whole kilometre, statute mile or nautical mile of distance
     * accumulated over all lines, numbered continuously across lines. Markers before the progress
     * point are flagged completed.
     */
    fun buildMileMarkers(
        lines: List<List<Point>>,
        context: Context,
        units: DistanceUnit,
        progress: Double
    ): FeatureCollection {
        val features = mutableListOf<Feature>()

        // Calculate total length.
        val lineLengths = lines.map { line ->
            var lineLength = 0.0
            if (line.size >= 2) {
                val points = LineString.fromLngLats(line).coordinates()
                var previous: Point = points.first()
                for (p in points.slice(1 until points.size)) {
                    lineLength += TurfMeasurement.distance(previous, p, "meters")
                    previous = p
                }
            }
            lineLength
        }
        val totalLength = lineLengths.sum()
        // progress scales the total length. For example, 0.25 of an 8 000 m route gives 2 000 m,
        // so the 1 000 m marker is completed and the 2 000 m one is not, because the check on
        // "completed" uses a strict greater-than.
        val totalProgress = progress * totalLength

        // Calculate the distance in meters for the unit.
        val distanceUnit = when (units) {
            // Meters per display unit; any unit other than imperial or nautical is treated as
            // metric.
            DistanceUnit.IMPERIAL -> 1_609.344
            DistanceUnit.NAUTICAL -> 1_852.0
            else -> 1_000.0
        }
        val markerTitleFormat = when (units) {
            DistanceUnit.IMPERIAL -> {
                context.getString(R.string.map_data_mile_markers_title_imperial)
            }
            DistanceUnit.NAUTICAL -> {
                context.getString(R.string.map_data_mile_markers_title_nautical)
            }
            else -> {
                context.getString(R.string.map_data_mile_markers_title_metric)
            }
        }

        // Figure the locations of the mile markers.
        var distanceTotal = 0.0
        // distanceTotal is never reset per line, so marker numbers carry on from one line to the
        // next. The gap between one line's end and the next line's start adds no distance.
        var nextMarkerMeters = distanceUnit
        for (line in lines) {
            // Lines with fewer than two points add neither distance nor markers.
            if (line.size < 2) continue
            // lastNode starts at the first node, so the first pass adds a zero-length leg. When
            // the running total passes the next marker, the position is found by going back from
            // node toward lastNode by the overshoot. Legs ending at 900 m and 1 100 m with a 1 000
            // m unit put the marker 100 m back from node. A leg longer than one unit emits several
            // markers in one pass.
            var lastNode = line.first()
            for (node in line) {
                // Calculate the distance between the current node the last one.
                distanceTotal += TurfMeasurement.distance(lastNode, node, "meters")

                // If we passed the next marker, draw a marker there.
                while (distanceTotal > nextMarkerMeters) {
                    // Locate the precise location of the next marker.
                    val nextMarkerPosition = GeoLines.destination(
                        node, GeoLines.bearing(node, lastNode), distanceTotal - nextMarkerMeters)

                    // Create geographical feature.
                    val mileMarker = round(nextMarkerMeters / distanceUnit).toInt()
                    // The "index" property is the largest of 1, 2, 5 and 10 that divides the
                    // marker number: 20 gives 10, 15 gives 5, 4 gives 2 and 7 gives 1.
                    val mileSplits = listOf(1, 2, 5, 10)
                    var mileIndex = 1
                    for (index in mileSplits) {
                        if (mileMarker % index == 0) mileIndex = index
                    }
                    // The marker number is rounded because nextMarkerMeters grows by repeated
                    // floating-point addition, so 3 × 1 609.344 m still yields 3. The unit's title
                    // resource is used as the format pattern and gets that number as a string.
                    val markerTitle = String.format(markerTitleFormat, mileMarker.toString())
                    val markerProperties = JsonObject()
                    markerProperties.addProperty("distance", mileMarker)
                    markerProperties.addProperty("type", "mile-marker")
                    markerProperties.addProperty("name", markerTitle)
                    markerProperties.addProperty("completed", totalProgress > nextMarkerMeters)
                    markerProperties.addProperty("index", mileIndex)
                    val marker = Feature.fromGeometry(nextMarkerPosition, markerProperties)
                    features.add(marker)

                    // Loop until the next marker is found.
                    nextMarkerMeters += distanceUnit
                }

                // Advance search.
                lastNode = node
            }
        }

        return FeatureCollection.fromFeatures(features)
    }

    /**
     * Marks interior points where the path doubles back, meaning the outgoing bearing differs from
     * the incoming one by 180 degrees, give or take 5.
     */
    fun buildTurnaroundMarkers(lines: List<List<Point>>): FeatureCollection {
        val markers = ArrayList<Feature>()

        lines.forEach { line ->
            if (line.size < 2) return@forEach
            (1 until line.size - 1).forEach { i ->
                val first = line[i - 1]
                // Lines of fewer than three points have no interior point and yield nothing.
                val second = line[i]
                val third = line[i + 1]
                val bearing1 = GeoLines.bearing(first, second)
                val bearing2 = GeoLines.bearing(second, third)
                // Kotlin % keeps the sign of the left operand, so change stays within -360..360
                // and both +180 and -180 count as a reversal.
                val change  = (bearing1 - bearing2) % 360.0
                // bend is how far |change| lies from 180. Bearings 10 and 190 give change -180 and
                // bend 0, which places a marker; bearings 10 and 100 give bend 90, which places
                // none.
                val bend = abs(abs(change) - 180.0)
                if (bend < 5.0) {
                    val markerProperties = JsonObject()
                    // The marker keeps the bearing of the leg that arrives at the turnaround
                    // point.
                    markerProperties.addProperty("bearing", bearing1)
                    val marker = Feature.fromGeometry(second, markerProperties)
                    markers.add(marker)
                }
            }
        }

      return FeatureCollection.fromFeatures(markers)
    }

}
