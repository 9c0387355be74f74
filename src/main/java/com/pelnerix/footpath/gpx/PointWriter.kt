/*
 * Fills a trkpt element with lat and lon attributes, an ele child from PointElevationWriter, and a
 * time child holding ValueKind's fixed time text.
 */
package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

internal class PointWriter(val point: Point) : (Node) -> Unit {
    override fun invoke(trkpt: Node) {
        with(trkpt) {
            attribute("lat", point.latitude())
            attribute("lon", point.longitude())
            "ele"(init = PointElevationWriter(this@PointWriter))
            "time"(init = ValueKind.EPOCH_TIME)
        }
    }
}
