/*
 * Builds a polygon placemark: a name and style written by ValueKind entries, then a LineString
 * with tessellate and altitude mode, whose coordinates element holds the caller's label unchanged
 * as its text.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class PolygonPlacemarkWriter(private val label: String) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.element("name") { ValueKind.NAME_POLYGON(this) }
        node.element("Style") { ValueKind.STYLE_POLYGON(this) }
        node.element("LineString") {
            element("tessellate") { ValueKind.TESSELLATE(this) }
            element("altitudeMode") { ValueKind.ALTITUDE_MODE_POLYGON(this) }
            element("coordinates") {
                text(label)
            }
        }
    }
}
