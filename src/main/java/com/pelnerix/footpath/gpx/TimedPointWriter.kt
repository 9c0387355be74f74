/*
 * Fills a trkpt element with lat and lon attributes, an ele child from TimedPointElevationWriter,
 * and a time child from EpochTimeWriter.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

internal class TimedPointWriter(val point: Point) : (Node) -> Unit {
    override fun invoke(trkpt: Node) {
        with(trkpt) {
            attribute("lat", point.latitude())
            attribute("lon", point.longitude())
            "ele"(init = TimedPointElevationWriter(this@TimedPointWriter))
            "time"(init = EpochTimeWriter)
        }
    }
}
