/*
 * Pairs a required coordinate Point with an optional elevation that defaults to null.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WaypointGeometry(
        var coordinate: Point,

        var elevation: Double? = null
)
