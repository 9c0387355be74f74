/*
 * Holds a saved bookmark. A new instance gets a random UUID id, an empty title, a point at 0,0,
 * and the construction time in both createdAt and updatedAt.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.UUID

@JsonClass(generateAdapter = true)
class WaypointBookmark {
    var id: String = UUID.randomUUID().toString()

    var type: String? = null

    var title: String = ""

    var notes: String? = null

    var geometry: WaypointGeometry = WaypointGeometry(
            Point.fromLngLat(0.0, 0.0)
    )

    var createdAt: Date = Date()

    var updatedAt: Date = Date()

    var acceptedAt: Date? = null

    var deletedAt: Date? = null

    /**
     * The JSON adapter neither reads nor writes syncedAt.
     */
    @Transient
    var syncedAt: Date? = null

    var userId: String? = null
}
