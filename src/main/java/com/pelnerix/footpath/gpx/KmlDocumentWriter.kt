package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * Builds a route's KML document: the route line at its elevations, then its shadow on the ground.
 * coordinates is the KML coordinate text, "lon,lat,ele" tuples separated by spaces.
 */
internal class KmlDocumentWriter(
    val name: String,
    val coordinates: String,
) : (Node) -> Unit {
    override fun invoke(kml: Node) {
        kml.includeXmlProlog = true
        kml.xmlns = "http://www.opengis.net/kml/2.2"
        // Binds the gx: prefix that the line styles use.
        kml.namespace("gx", "http://www.google.com/kml/ext/2.2")
        kml.element("Document") {
            element("name", init = FolderNameWriter(this@KmlDocumentWriter))
            element("Placemark", init = FolderWriter(this@KmlDocumentWriter))
            element("Placemark", init = PlacemarkWriter(this@KmlDocumentWriter))
        }
    }
}
