/*
 * Fills a KML LineString with shared tessellate and clampToGround altitude values, then adds a
 * coordinates child that CourseNameValueWriter writes from this writer.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class LineStringWriter(val placemark: PlacemarkWriter) : (Node) -> Unit {
    override fun invoke(lineString: Node) {
        with(lineString) {
            "tessellate"(init = ValueKind.TESSELLATE)
            "altitudeMode"(init = ValueKind.ALTITUDE_CLAMP)
            "coordinates"(init = CourseNameValueWriter(this@LineStringWriter))
        }
    }
}
