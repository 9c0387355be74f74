/*
 * Writes a stored latitude as text, or a timestamp formatted by a DateFormat that the caller
 * supplies.
 */
package com.pelnerix.footpath.gpx

import java.text.DateFormat
import org.redundent.kotlin.xml.Node

internal class LocationLatWriter(private val lat: Double) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(lat.toString())
    }
}

internal class TimeWriter(
    private val dateFormat: DateFormat,
    private val timestamp: Long,
) : (Node) -> Unit {
    override fun invoke(node: Node) {
        // DateFormat.format receives the boxed Long as a Number of milliseconds since the epoch,
        // so 0 formats as the epoch instant in the format's time zone.
        node.text(dateFormat.format(timestamp))
    }
}
