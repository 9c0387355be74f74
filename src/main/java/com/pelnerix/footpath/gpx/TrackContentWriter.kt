/*
 * Fills a GPX track element by kind, either from a GpxPathWriter's name or from a list of points,
 * each written by PointWriter.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

// kind 0 writes the path's name, kind 1 one "trkpt" per point of a List<Point>.
class TrackContentWriter(val kind: Int, val content: Any) : (Node) -> Unit {
    override fun invoke(trk: Node) {
        when (kind) {
            0 -> with(trk) {
                text((content as GpxPathWriter).name)
            }
            // Only the List cast is checked, so a non-Point element throws ClassCastException
            // mid-loop, after the earlier trkpt children were already added.
            1 -> {
                @Suppress("UNCHECKED_CAST")
                for (point in content as List<Point>) {
                    with(trk) {
                        "trkpt"(init = PointWriter(point))
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
