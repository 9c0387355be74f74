/*
 * TrackWriter2 writes a name as node text; TrackWriter3 appends one trkpt child per point, in list
 * order, each filled by a PointWriter built for that point, and an empty list adds no children.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

internal class TrackWriter2(private val name: String) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(name)
    }
}

internal class TrackWriter3(private val points: List<Point>) : (Node) -> Unit {
    override fun invoke(node: Node) {
        points.forEach {
            val attributes = PointWriter(it)
            node.element("trkpt") { attributes(this) }
        }
    }
}
