/*
 * Fills a position element with lat and lon attributes from a Mapbox Point, plus an ele child
 * whose text CoordinateElevationWriter reads from this same point.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

internal class CoordinateWriter(
    val point: Point
) : (Node) -> Unit {
    override fun invoke(position: Node) {
        with(position) {
            attribute("lat", point.latitude())
            attribute("lon", point.longitude())
            "ele"(init = CoordinateElevationWriter(this@CoordinateWriter))
        }
    }
}
