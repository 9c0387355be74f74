package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * Also uses gx:physicalWidth, so the gx prefix must be bound above.
 */
internal object PolyStyleWriter : (Node) -> Unit {
    override fun invoke(b: Node) {
        b.element("color") { OutlineValueWriter.ALPHA(this) }
        b.element("gx:physicalWidth") { OutlineValueWriter.WIDTH_LARGE(this) }
        b.element("width") { OutlineValueWriter.WIDTH_SMALL(this) }
    }
}
