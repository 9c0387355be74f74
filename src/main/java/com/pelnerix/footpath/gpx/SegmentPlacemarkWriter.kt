/*
 * Writes a segment placemark named from its index, so index 3 gives "Segment 3", followed by a
 * shared line style and a LineString whose coordinates text is the label as passed in.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

// Writes the KML placemark of one track segment.
internal class SegmentPlacemarkWriter(
    private val segmentIndex: Int,
    private val label: String,
) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.element("name") {
            text("Segment $segmentIndex")
        }

        node.element("Style") { ValueKind.STYLE_LINE(this) }

        node.element("LineString") {
            element("altitudeMode") { ValueKind.ALTITUDE_MODE_LINE(this) }
            element("coordinates") {
                text(label)
            }
        }
    }
}
