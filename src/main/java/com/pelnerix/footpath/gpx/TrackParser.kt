/*
 * Collects a course's positions through nested Konsumer callbacks. It appends at most one Route to
 * the list the caller passes in and owns, so repeated calls accumulate routes.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.Konsumer
import com.pelnerix.footpath.models.DeviceMetadata
import com.pelnerix.footpath.models.Route
import com.mapbox.geojson.Point

/**
 * Reads one TCX course element and adds it to routes. Only positions are read, so no
 * altitude or time is kept.
 */
class TrackParser(
    private val routes: MutableList<Route>,
) : (Konsumer) -> Unit {
    override fun invoke(element: Konsumer) {
        val name = element.childTextOrNull("Name")
        val points = mutableListOf<Point>()
        element.child("Track") {
            children("Trackpoint") {
                // These are reset for each trackpoint, so a value from one point never carries
                // over to the next.
                var longitude: Double? = null
                var latitude: Double? = null
                child("Position") {
                    longitude = childTextOrNull("LongitudeDegrees")?.toDoubleOrNull()
                    latitude = childTextOrNull("LatitudeDegrees")?.toDoubleOrNull()
                }
                // A trackpoint missing either coordinate, or with unparsable text, is skipped
                // instead of failing the parse.
                if (longitude != null && latitude != null) {
                    points.add(
                        Point.fromLngLat(
                            longitude!!,
                            latitude!!
                        )
                    )
                }
            }
        }

        // A course with fewer than two valid positions adds nothing.
        if (points.size > 1) {
            routes.add(
                Route().apply {
                    this.name = name
                    coordinates = points
                    deviceMetadata = DeviceMetadata().apply {
                        // The platform is set to tcx to mark where the route came from.
                        platform = "tcx"
                    }
                }
            )
        }
    }
}
