package com.pelnerix.footpath.models

import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.tracks.processedPoints
import com.pelnerix.footpath.tracks.reprocessPoints
import java.util.Date
import kotlin.collections.List

/** A track segment: its points, motion data, metadata and statistics. */
class TrackSegment {
    var startTime: Date? = null
    var endTime: Date? = null

    var points: MutableList<TrackPoint> = mutableListOf()
        set(value) {
            // The field is assigned before reprocessing so reprocessPoints sees the new list. It
            // runs only when the previous list was empty, so later reassignments skip it.
            val oldValue = field
            field = value
            // Points assigned for the first time are processed
            if (oldValue.isEmpty()) {
                reprocessPoints()
            }
        }

    /** A list of intervals detailing motion of the user while the track was recorded. */
    var motionIntervals: MutableList<TrackMotionInterval> = mutableListOf()

    /** Device motion data associated with [points]. */
    var deviceMotionPoints: MutableList<DeviceMotionPoint> = mutableListOf()

    /** Metadata associated with track. */
    var metadata: MutableList<TrackMetadata> = mutableListOf()

    var hr: MutableList<TrackStatInterval> = mutableListOf()
    var steps: MutableList<TrackStatInterval> = mutableListOf()
    var calories: MutableList<TrackStatInterval> = mutableListOf()

    @Transient
    var cachedPoints: MutableList<TrackPoint>? = null

    /** The last track point. */
    @Transient
    var lastPoint: TrackPoint? = null

    @Transient
    val displayPoints = mutableListOf<TrackPoint>()

    @Transient
    var stats = TrackStats()

    val distance: Double get() = stats.distance
    val ascent: Double get() = stats.ascent
    val ascentDistance: Double get() = stats.ascentDistance
    val ascentDuration: Double get() = stats.ascentDuration
    val descent: Double get() = stats.descent
    val descentDistance: Double get() = stats.descentDistance
    val descentDuration: Double get() = stats.descentDuration
    /**
     * Seconds from startTime to endTime, or to the current time while endTime is unset. It is 0.0
     * when there is no startTime.
     */
    val duration: Double get() = if (startTime != null) if (endTime != null) endTime?.secondsSince(startTime!!)!! else Date().secondsSince(startTime!!) else 0.0

    /** The smoothed points of this segment. */
    fun trackPoints(): List<TrackPoint> = processedPoints()

    companion object {}
}
