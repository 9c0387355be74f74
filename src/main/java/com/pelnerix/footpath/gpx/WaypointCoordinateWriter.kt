/*
 * Writes a waypoint's latitude or longitude as node text through the GeoJSON Point accessors,
 * which pick the right value even though GeoJSON stores longitude first.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

internal class WaypointLatWriter(private val position: Point) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(position.latitude().toString())
    }
}

internal class WaypointLonWriter(private val position: Point) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(position.longitude().toString())
    }
}
