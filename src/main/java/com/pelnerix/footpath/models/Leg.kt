/*
 * Models one route leg as its maneuvers plus an encoded polyline whose setter refreshes the
 * decoded point list.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.squareup.moshi.JsonClass
import kotlin.collections.List

@JsonClass(generateAdapter = true)
class Leg {
    var maneuvers: List<Maneuver> = listOf()

    // Setting the encoded polyline also decodes it into points
    var shape: String = ""
        set(value) {
            field = value
            // Decodes at precision 5. The empty initial shape never runs this setter, so points
            // starts empty.
            points = PolylineUtils.decode(value, 5)
        }
    var points: List<Point> = listOf()
}
