package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

/**
 * Fills one trk from plain point lists: its name, then one trkseg per list, every point carrying
 * the fixed time of PointWriter.
 */
internal class GpxPathWriter(val name: String, private val segments: List<List<Point>>) : (Node) -> Unit {
    override fun invoke(trk: Node) {
        with(trk) {
            "name"(init = TrackContentWriter(0, this@GpxPathWriter))
            segments.forEach { points ->
                "trkseg"(init = TrackContentWriter(1, points))
            }
        }
    }
}
