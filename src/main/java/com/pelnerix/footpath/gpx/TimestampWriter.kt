/*
 * Writes per-point values as node text: a Date through the caller's DateFormat, a point's
 * altitude, and a distance.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import java.text.DateFormat
import java.util.Date
import org.redundent.kotlin.xml.Node

internal class TimestampWriter(
    private val dateFormat: DateFormat,
    private val time: Date,
) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(dateFormat.format(time))
    }
}

internal class AltitudeWriter(private val position: Point) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(position.altitude().toString())
    }
}

internal class DistanceWriter(private val distance: Double) : (Node) -> Unit {
    override fun invoke(node: Node) {
        // Double.toString keeps a trailing .0 on whole values, so a distance of 12 is written as
        // "12.0".
        node.text(distance.toString())
    }
}
