/*
 * Writes the altitude of the owning CoordinateWriter's point as the ele element's text.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class CoordinateElevationWriter(val pointWriter: CoordinateWriter) : (Node) -> Unit {
    override fun invoke(m: Node) {
        with(m) {
            text(pointWriter.point.altitude().toString())
        }
    }
}
