/*
 * Builds a Trip for one activity holding a single leg whose shape is the coordinates encoded as a
 * precision-5 polyline.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import kotlin.collections.List

fun createTrip(coordinates: List<Point>, activity: ActivityType): Trip {
    return Trip().apply {
        this.activity = activity
        this.legs = arrayListOf(Leg().apply {
            this.shape = PolylineUtils.encode(coordinates, 5)
        })
    }
}
