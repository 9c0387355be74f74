package com.pelnerix.footpath.models

import android.graphics.PointF
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.api.toPointFList
import com.pelnerix.footpath.api.toPointList
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
class TrackSegmentSummary(
    val startTimestamp: Date,
    val endTimestamp: Date

) {
    /**
     * Transient series are kept out of JSON directly and travel as the encoded polyline strings
     * below instead.
     */
    @Transient
    var coordinates: List<Point> = emptyList()

    @Transient
    var distances: List<PointF> = emptyList()

    @Transient
    var elevations: List<PointF> = emptyList()

    @Transient
    private var motion: List<PointF> = emptyList()

    @Transient
    var speeds: List<PointF> = emptyList()

    @Transient
    var cadences: List<PointF> = emptyList()

    @Transient
    var heartrates: List<PointF> = emptyList()

    val duration get() = secondsSince(this.endTimestamp, this.startTimestamp)

    /**
     * Precision 5 rounds coordinates to 1e-5 degrees. No Json annotation, so the key is the
     * property name.
     */
    var coordinatePolyline
        get() = PolylineUtils.encode(this.coordinates, 5)
        set(value) { this.coordinates = PolylineUtils.decode(value, 5) }

    /**
     * Precision 3 keeps three decimals, e.g. 12.3456 encodes as 12.346. The getter re-encodes on
     * every read, and the setter replaces the whole list.
     */
    @Json(name = "cadences")
    var cadencePolyline
        get() = PolylineUtils.encode(this.cadences.toPointList(), 3)
        set(value) { this.cadences = PolylineUtils.decode(value, 3).toPointFList() }

    @Json(name = "distances")
    var distancePolyline
        get() = PolylineUtils.encode(this.distances.toPointList(), 3)
        set(value) { this.distances = PolylineUtils.decode(value, 3).toPointFList() }

    @Json(name = "elevations")
    var elevationPolyline
        get() = PolylineUtils.encode(this.elevations.toPointList(), 3)
        set(value) { this.elevations = PolylineUtils.decode(value, 3).toPointFList() }

    @Json(name = "heartrates")
    var heartratePolyline
        get() = PolylineUtils.encode(this.heartrates.toPointList(), 3)
        set(value) { this.heartrates = PolylineUtils.decode(value, 3).toPointFList() }

    @Json(name = "motion")
    var motionPolyline
        get() = PolylineUtils.encode(this.motion.toPointList(), 3)
        set(value) { this.motion = PolylineUtils.decode(value, 3).toPointFList() }

    @Json(name = "speeds")
    var speedPolyline
        get() = PolylineUtils.encode(this.speeds.toPointList(), 3)
        set(value) { this.speeds = PolylineUtils.decode(value, 3).toPointFList() }

    companion object
}
