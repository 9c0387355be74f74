package com.pelnerix.footpath.gpx

import k.b.a.a.b

/**
 * The gx: prefix must be bound on an enclosing element for namespace-aware XML parsers.
 */
internal object LineStyleWriter : (b) -> Unit {
    override fun invoke(b: b) {
        b.f("color") { LineStyleValueWriter.COLOR(this) }
        b.f("gx:outerColor") { LineStyleValueWriter.OUTER_COLOR(this) }
        b.f("gx:physicalWidth") { LineStyleValueWriter.PHYSICAL_WIDTH(this) }
        b.f("gx:outerWidth") { LineStyleValueWriter.OUTER_WIDTH(this) }
        b.f("width") { LineStyleValueWriter.WIDTH(this) }
        b.f("gx:labelVisibility") { LineStyleValueWriter.LABEL_VISIBILITY(this) }
    }
}
