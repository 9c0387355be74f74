/*
 * Both writers take only the first point of the list and write its latitude or longitude as node
 * text; first() throws NoSuchElementException on an empty list, so at least one point is needed.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

internal class FirstPointCoordinateWriter(private val points: List<Point>) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(points.first().latitude().toString())
    }
}

internal class FirstPointLongitudeWriter(private val points: List<Point>) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(points.first().longitude().toString())
    }
}
