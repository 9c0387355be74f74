/*
 * Holds a routed trip: an optional activity and language plus its legs. It derives total distance
 * and duration from those legs on every access rather than storing them.
 */
package com.pelnerix.footpath.models

import com.mapbox.turf.TurfMeasurement
import com.squareup.moshi.JsonClass
import kotlin.collections.List

@JsonClass(generateAdapter = true)
class Trip {
    var activity: ActivityType? = null
    var language: String? = null
    var legs: List<Leg> = emptyList()

    val distance: Double
        get() = legs.map {
            // Each leg sums the metre distances between consecutive points, so three points give
            // two segments, and a leg with fewer than two points adds 0.
            it.points.zipWithNext { a, b -> TurfMeasurement.distance(a, b, "meters") }.sum()
        }.sum()

    val duration: Double
        get() {
            // Each leg contributes the last maneuver timestamp minus the first, and a leg with no
            // maneuvers adds 0. The speed fallback below runs only when the total is exactly 0.0.
            val duration = legs.map {
                val a = it.maneuvers.lastOrNull()?.timestamp ?: 0.0
                val b = it.maneuvers.firstOrNull()?.timestamp ?: 0.0
                a - b
            }.sum()

            // If no manoeuvres are present, we have to estimate the duration from distance and
            // speed
            if (duration == 0.0) {
                val speed = activity?.profile?.typicalSpeed
                if (speed != null)
                    return distance / speed.toDouble()
            }

            return duration
        }

    companion object
}
