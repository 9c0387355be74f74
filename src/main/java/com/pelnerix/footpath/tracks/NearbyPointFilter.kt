/*
 * A predicate that is true when a candidate point lies closer to the stored point than the
 * candidate's own horizontal accuracy, with distance measured in meters by Turf.
 */
package com.pelnerix.footpath.tracks

import com.pelnerix.footpath.models.TrackPoint
import com.mapbox.turf.TurfMeasurement

private class NearbyPointFilter(private val point: TrackPoint) : (TrackPoint) -> Boolean {
    override fun invoke(that: TrackPoint): Boolean {
        val meters = TurfMeasurement.distance(point.coordinate, that.coordinate, "meters")
        return meters < that.horizontalAccuracy
    }
}
