package com.pelnerix.footpath.gpx

import k.b.a.a.b

/**
 * Also uses gx:physicalWidth, so the gx prefix must be bound above.
 */
internal object PolyStyleWriter : (b) -> Unit {
    override fun invoke(b: b) {
        b.f("color") { OutlineValueWriter.ALPHA(this) }
        b.f("gx:physicalWidth") { OutlineValueWriter.WIDTH_LARGE(this) }
        b.f("width") { OutlineValueWriter.WIDTH_SMALL(this) }
    }
}
