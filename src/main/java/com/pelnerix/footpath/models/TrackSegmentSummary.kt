/*
 * Summarizes one track segment between a start and an end timestamp, keeping its coordinates and
 * per-sample series as in-memory lists. The lists are left out of JSON. Each list is instead
 * serialized through a paired property that encodes it as a polyline string on read and decodes a
 * string back into the list on write. The JSON keys are the names given in the Json annotations.
 */
package com.pelnerix.footpath.models

import android.graphics.PointF
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.api.toDouble
import com.pelnerix.footpath.api.toFloat
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date
import kotlin.collections.List

@JsonClass(generateAdapter = true)
class TrackSegmentSummary(
    val startTimestamp: Date,
    val endTimestamp: Date

) {
    /**
     * Transient so Moshi skips the list itself; coordinatePolyline carries its content instead.
     */
    @Transient
    var coordinates: List<Point> = emptyList()

    @Transient
    var distances: List<PointF> = emptyList()

    @Transient
    var elevations: List<PointF> = emptyList()

    /**
     * Private, so motionPolyline is the only way to set or read this series from outside.
     */
    @Transient
    private var motion: List<PointF> = emptyList()

    @Transient
    var speeds: List<PointF> = emptyList()

    @Transient
    var cadences: List<PointF> = emptyList()

    @Transient
    var heartrates: List<PointF> = emptyList()

    /**
     * Recomputed from the two timestamps on every read.
     */
    val duration get() = this.endTimestamp.secondsSince(this.startTimestamp)

    /**
     * Precision 5 rounds coordinates to 1e-5 degrees.
     */
    @Json(name = "polyline")
    var coordinatePolyline
        get() = PolylineUtils.encode(this.coordinates, 5)
        set(value) { this.coordinates = PolylineUtils.decode(value, 5) }

    @Json(name = "cadences")
    var cadencePolyline
        get() = PolylineUtils.encode(this.cadences.toDouble(), 3)
        set(value) { this.cadences = PolylineUtils.decode(value, 3).toFloat() }

    @Json(name = "distances")
    var distancePolyline
        get() = PolylineUtils.encode(this.distances.toDouble(), 3)
        set(value) { this.distances = PolylineUtils.decode(value, 3).toFloat() }

    @Json(name = "elevations")
    var elevationPolyline
        get() = PolylineUtils.encode(this.elevations.toDouble(), 3)
        set(value) { this.elevations = PolylineUtils.decode(value, 3).toFloat() }

    @Json(name = "heartrates")
    var heartratePolyline
        get() = PolylineUtils.encode(this.heartrates.toDouble(), 3)
        set(value) { this.heartrates = PolylineUtils.decode(value, 3).toFloat() }

    @Json(name = "motion")
    var motionPolyline
        get() = PolylineUtils.encode(this.motion.toDouble(), 3)
        set(value) { this.motion = PolylineUtils.decode(value, 3).toFloat() }

    @Json(name = "speeds")
    var speedPolyline
        get() = PolylineUtils.encode(this.speeds.toDouble(), 3)
        set(value) { this.speeds = PolylineUtils.decode(value, 3).toFloat() }

    companion object
}
