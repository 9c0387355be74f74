/*
 * Fills an element with the owner's name, a ValueKind style, and a LineString that carries a
 * ValueKind altitude mode and the owner's coordinates text.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class FolderWriter(
        private val owner: KmlDocumentWriter
) : (Node) -> Unit {
    override fun invoke(builder: Node) {
        builder.element("name") {
            text(owner.name)
        }
        builder.element("Style") { ValueKind.STYLE.invoke(this) }
        builder.element("LineString") {
            element("altitudeMode") { ValueKind.ALTITUDE_MODE.invoke(this) }
            element("coordinates") {
                text(owner.coordinates)
            }
        }
    }
}
