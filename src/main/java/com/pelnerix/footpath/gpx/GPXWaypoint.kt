/*
 * Holds one waypoint's position plus optional, mutable text fields.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point

data class GPXWaypoint(
    var coordinate: Point,
    var name: String?,
    var comment: String?,
    var description: String?,
    var symbol: String?,
)
