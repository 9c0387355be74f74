/*
 * Handles one child of a GPX route. A name sets the route's name, and each rtept with numeric lat
 * and lon adds a Point to the shared list, with elevation only when an ele child parses.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.Konsumer
import com.gitlab.mvysny.konsumexml.Names
import com.pelnerix.footpath.models.Route
import com.mapbox.geojson.Point

internal class RoutePointReader(
        private val route: Route,
        private val points: MutableList<Point>
) : (Konsumer) -> Unit {
    override fun invoke(reader: Konsumer) {
        when (reader.localName) {
            "name" -> route.name = reader.text()
            "rtept" -> {
                val latitude = reader.attributes.getValueOrNull("lat")?.toDoubleOrNull()
                val longitude = reader.attributes.getValueOrNull("lon")?.toDoubleOrNull()

                var elevation: Double? = null

                // Every child of rtept other than ele is skipped, so only elevation is read from
                // inside the point.
                reader.children(Names.any(), 0, Int.MAX_VALUE) {
                    when (localName) {
                        "ele" -> elevation = text().toDoubleOrNull()
                        else -> skipContents()
                    }

                }

                // A missing or non-numeric lat or lon drops the point with no error.
                if (latitude != null && longitude != null) {
                    points.add(elevation?.let { Point.fromLngLat(longitude, latitude, it) } ?: Point.fromLngLat(longitude, latitude))
                }
            }
            else -> reader.skipContents()
        }
    }
}
