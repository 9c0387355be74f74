/*
 * Fills a line style node with six child elements in a fixed order, each filled by the matching
 * LineStyleValueWriter constant. The gx: prefixes are written as plain element names, so the gx
 * namespace must be declared on an ancestor for the output to be namespace-well-formed.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal object LineStyleWriter : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.element("color") { LineStyleValueWriter.COLOR(this) }
        node.element("gx:outerColor") { LineStyleValueWriter.OUTER_COLOR(this) }
        node.element("gx:physicalWidth") { LineStyleValueWriter.PHYSICAL_WIDTH(this) }
        node.element("gx:outerWidth") { LineStyleValueWriter.OUTER_WIDTH(this) }
        node.element("width") { LineStyleValueWriter.WIDTH(this) }
        node.element("gx:labelVisibility") { LineStyleValueWriter.LABEL_VISIBILITY(this) }
    }
}
