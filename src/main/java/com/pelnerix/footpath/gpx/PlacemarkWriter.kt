/*
 * Builds a Placemark with a fixed name, a Style holding PlainLineStyleWriter's LineStyle, and a
 * LineString filled by LineStringWriter.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class PlacemarkWriter(
    val document: KmlDocumentWriter,
) : (Node) -> Unit {
    override fun invoke(placemark: Node) {
        with(placemark) {
            "name"(init = ValueKind.NAME_SHADOW_LINE)
            "Style"(init = ValueKind.LINE_STYLE_PLAIN)
            "LineString"(init = LineStringWriter(this@PlacemarkWriter))
        }
    }
}
