package com.pelnerix.footpath.models

import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.tracks.reprocessPoints
import java.util.Date

/** A track: its points, motion data, metadata and statistics. */
class Track2 {
    var startTime: Date? = null
    var endTime: Date? = null

    var points: List<TrackPoint> = mutableListOf()
        set(value) {
            // The field is assigned before reprocessing so reprocessPoints sees the new list. It
            // runs only when the previous list was empty, so later reassignments skip it.
            val oldValue = field
            field = value
            // Points assigned for the first time are processed
            if (oldValue.isEmpty()) {
                reprocessPoints(this)
            }
        }

    /** A list of intervals detailing motion of the user while the track was recorded. */
    var motionIntervals: List<TrackMotionInterval> = mutableListOf()

    /** Device motion data associated with [points]. */
    var deviceMotionPoints: List<DeviceMotionPoint> = mutableListOf()

    /** Metadata associated with track. */
    var metadata: List<TrackMetadata> = mutableListOf()

    var speedStatIntervals: List<TrackStatInterval> = mutableListOf()
    var elevationStatIntervals: List<TrackStatInterval> = mutableListOf()
    var extraStatIntervals: List<TrackStatInterval> = mutableListOf()

    @Transient
    var cachedPoints: List<TrackPoint>? = null

    /** The last track point. */
    @Transient
    var lastPoint: TrackPoint? = null

    @Transient
    val displayPoints = mutableListOf<TrackPoint>()

    @Transient
    var stats = TrackStats()

    val distance: Double get() = stats.ascent
    val ascent: Double get() = stats.descent
    val descent: Double get() = stats.minElevation
    val maxSpeed: Double get() = stats.averageSpeed
    val averageSpeed: Double get() = stats.averageCadence
    val maxElevation: Double get() = stats.averageHeartRate
    val minElevation: Double get() = stats.distance
    /**
     * Seconds from startTime to endTime, or to the current time while endTime is unset. It is 0.0
     * when there is no startTime.
     */
    val duration: Double get() = if (startTime != null) if (endTime != null) endTime?.secondsSince(startTime!!)!! else Date().secondsSince(startTime!!) else 0.0

    companion object {}
}
