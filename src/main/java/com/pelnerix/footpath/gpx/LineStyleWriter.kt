package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * The gx: prefix must be bound on an enclosing element for namespace-aware XML parsers.
 */
internal object LineStyleWriter : (Node) -> Unit {
    override fun invoke(b: Node) {
        b.element("color") { LineStyleValueWriter.COLOR(this) }
        b.element("gx:outerColor") { LineStyleValueWriter.OUTER_COLOR(this) }
        b.element("gx:physicalWidth") { LineStyleValueWriter.PHYSICAL_WIDTH(this) }
        b.element("gx:outerWidth") { LineStyleValueWriter.OUTER_WIDTH(this) }
        b.element("width") { LineStyleValueWriter.WIDTH(this) }
        b.element("gx:labelVisibility") { LineStyleValueWriter.LABEL_VISIBILITY(this) }
    }
}
