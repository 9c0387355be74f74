package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.c
import com.gitlab.mvysny.konsumexml.j_2
import com.pelnerix.footpath.models.Route
import com.mapbox.geojson.Point

/**
 * Sets the route's name and appends one Point per usable rtept.
 */
internal class RoutePointReader(
        private val route: Route,
        private val points: MutableList<Point>
) : (c) -> Unit {
    override fun invoke(reader: c) {
        when (reader.H()) {
            "name" -> route.name = reader.q0()
            "rtept" -> {
                val latitude = reader.G().r("lat")?.toDoubleOrNull()
                val longitude = reader.G().r("lon")?.toDoubleOrNull()

                var elevation: Double? = null

                reader.u(j_2.a(), 0, Int.MAX_VALUE) {
                    when (H()) {
                        "ele" -> elevation = q0().toDoubleOrNull()
                        else -> W()
                    }

                }

                // A route point with a missing or non-numeric lat or lon is dropped rather than
                // stored with a default.
                if (latitude != null && longitude != null) {
                    points.add(Point.fromLngLat(longitude, latitude))
                }
            }
            else -> reader.W()
        }
    }
}
