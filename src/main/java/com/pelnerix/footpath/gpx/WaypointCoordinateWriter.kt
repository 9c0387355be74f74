package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import k.b.a.a.b

/**
 * Latitude and longitude are written separately; altitude is ignored here.
 */
internal class WaypointLatWriter(private val position: Point) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(position.latitude().toString())
    }
}

internal class WaypointLonWriter(private val position: Point) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(position.longitude().toString())
    }
}
