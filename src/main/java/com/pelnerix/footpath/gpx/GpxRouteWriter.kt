package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

/**
 * Fills one rte: its name, then one rtept per point with lat, lon and ele.
 */
internal class GpxRouteWriter(val name: String, private val points: List<Point>) : (Node) -> Unit {
    override fun invoke(rte: Node) {
        with(rte) {
            "name"(init = RouteNameWriter(this@GpxRouteWriter))
            points.forEach { point ->
                "rtept"(init = CoordinateWriter(point))
            }
        }
    }
}
