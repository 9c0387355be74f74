package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.models.Track
import org.redundent.kotlin.xml.Node

/**
 * Builds a track's KML document: for every segment a line raised above its recorded elevations,
 * then its shadow on the ground.
 */
internal class KmlTrackWriter(
    val name: String,
    private val track: Track,
) : (Node) -> Unit {
    override fun invoke(kml: Node) {
        kml.includeXmlProlog = true
        kml.xmlns = "http://www.opengis.net/kml/2.2"
        // Binds the gx: prefix that the line styles use.
        kml.namespace("gx", "http://www.google.com/kml/ext/2.2")
        kml.element("Document") {
            "name"(init = TrackNameWriter(this@KmlTrackWriter))
            track.trackPoints.forEachIndexed { index, segment ->
                val coordinates = segment.points.joinToString(" ", transform = CoordinateTextFormatter(this@KmlTrackWriter))
                element("Placemark", init = SegmentPlacemarkWriter(index, coordinates))
                element("Placemark", init = PolygonPlacemarkWriter(coordinates))
            }
        }
    }
}
