package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class PolygonPlacemarkWriter(private val label: String) : (b) -> Unit {
    override fun invoke(b: b) {
        b.f("name") { ValueKind.NAME_POLYGON(this) }
        b.f("Style") { ValueKind.STYLE_POLYGON(this) }
        // Inside LineString, KML requires tessellate before altitudeMode before coordinates; keep
        // this order.
        b.f("LineString") {
            f("tessellate") { ValueKind.TESSELLATE(this) }
            f("altitudeMode") { ValueKind.ALTITUDE_MODE_POLYGON(this) }
            f("coordinates") {
                j(label)
            }
        }
    }
}
