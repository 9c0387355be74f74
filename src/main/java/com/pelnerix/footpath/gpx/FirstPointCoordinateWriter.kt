package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import k.b.a.a.b

/**
 * Throws NoSuchElementException when points is empty; only the first point is read.
 */
internal class FirstPointCoordinateWriter(private val points: List<Point>) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(points.first().latitude().toString())
    }
}

internal class FirstPointLongitudeWriter(private val points: List<Point>) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(points.first().longitude().toString())
    }
}
