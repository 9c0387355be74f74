/*
 * Fills a trkpt element for one TrackPoint with lat and lon from its coordinate. It then adds ele
 * and time children from TrackPointValueWriter kinds 0 and 1, which read this writer back.
 */
package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.models.TrackPoint
import org.redundent.kotlin.xml.Node

internal class TrackPointWriter(
    val points: TrackPointsWriter,
    val point: TrackPoint,
) : (Node) -> Unit {
    override fun invoke(trackPoint: Node) {
        with(trackPoint) {
            attribute("lat", point.coordinate.latitude())
            attribute("lon", point.coordinate.longitude())
            "ele"(init = TrackPointValueWriter(0, this@TrackPointWriter))
            "time"(init = TrackPointValueWriter(1, this@TrackPointWriter))
        }
    }
}
