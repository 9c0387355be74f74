/*
 * Writes the altitude of the owning TimedPointWriter's point as the ele element's text.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class TimedPointElevationWriter(val pointWriter: TimedPointWriter) : (Node) -> Unit {
    override fun invoke(e: Node) {
        with(e) {
            text(pointWriter.point.altitude().toString())
        }
    }
}
