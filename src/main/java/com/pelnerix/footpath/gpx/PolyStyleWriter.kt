/*
 * Fills a polygon style node with color, gx:physicalWidth and width children, in that order, from
 * the shared OutlineValueWriter instances.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal object PolyStyleWriter : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.element("color") { OutlineValueWriter.ALPHA(this) }
        node.element("gx:physicalWidth") { OutlineValueWriter.WIDTH_LARGE(this) }
        node.element("width") { OutlineValueWriter.WIDTH_SMALL(this) }
    }
}
