package com.pelnerix.footpath.gpx

import k.b.a.a.b

// Writes the KML placemark of one track segment.
internal class SegmentPlacemarkWriter(
    private val segmentIndex: Int,
    private val label: String,
) : (b) -> Unit {
    /**
     * Children keep KML order: name, Style, then the geometry.
     */
    override fun invoke(b: b) {
        b.f("name") {
            // No offset is applied: segmentIndex 0 gives "Segment 0".
            j("Segment $segmentIndex")
        }

        b.f("Style") { ValueKind.STYLE_LINE(this) }

        b.f("LineString") {
            f("altitudeMode") { ValueKind.ALTITUDE_MODE_LINE(this) }
            f("coordinates") {
                j(label)
            }
        }
    }
}
