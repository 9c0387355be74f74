/*
 * Holds one waypoint: title, type, notes and timestamp are optional and default to null, and
 * geometry is required.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date

/*
    A waypoint representation GeoJSON style.
 */

@JsonClass(generateAdapter = true)
data class RouteWaypoint(
        var title: String? = null,

        var type: String? = null,

        var notes: String? = null,

        var timestamp: Date? = null,

        var geometry: WaypointGeometry
){
    companion object
}
