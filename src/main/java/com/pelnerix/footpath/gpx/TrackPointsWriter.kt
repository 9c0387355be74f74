/*
 * Adds one trkpt child per TrackPoint to a track segment in list order, each written by
 * TrackPointWriter. An empty list adds none.
 */
package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.models.TrackPoint
import org.redundent.kotlin.xml.Node

internal class TrackPointsWriter(val track: GpxTrackWriter, val points: List<TrackPoint>) : (Node) -> Unit {
    override fun invoke(trkseg: Node) {
        points.forEach { point ->
            with(trkseg) {
                "trkpt"(init = TrackPointWriter(this@TrackPointsWriter, point))
            }
        }
    }
}
