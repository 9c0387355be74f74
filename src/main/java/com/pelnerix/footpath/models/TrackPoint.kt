/*
 * Holds one recorded position and its time; course, speed and both accuracies start at -1.0, while
 * elevation and relativeAltitude start at 0.0.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
class TrackPoint(
    var timestamp: Date,
    val coordinate: Point
) {
    var course: Double? = -1.0
    var elevation: Double = 0.0
    var horizontalAccuracy: Double = -1.0
    var relativeAltitude: Double = 0.0
    var speed: Double? = -1.0
    var verticalAccuracy: Double = -1.0

    companion object
}
