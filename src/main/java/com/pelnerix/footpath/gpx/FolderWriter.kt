package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class FolderWriter(
        private val owner: KmlDocumentWriter
) : (b) -> Unit {
    /**
     * Children are written in this order: name, Style, then LineString with altitudeMode before
     * the owner's coordinates.
     */
    override fun invoke(builder: b) {
        builder.f("name") {
            j(owner.name)
        }
        builder.f("Style") { ValueKind.STYLE.invoke(this) }
        builder.f("LineString") {
            f("altitudeMode") { ValueKind.ALTITUDE_MODE.invoke(this) }
            f("coordinates") {
                j(owner.coordinates)
            }
        }
    }
}
