package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import k.b.a.a.b

internal class TrackWriter2(private val name: String) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(name)
    }
}

/**
 * Emits one trkpt per point in list order; an empty list emits none.
 */
internal class TrackWriter3(private val points: List<Point>) : (b) -> Unit {
    override fun invoke(b: b) {
        points.forEach {
            val attributes = TrackPointAttributes(it)
            b.f("trkpt") { attributes(this) }
        }
    }
}
