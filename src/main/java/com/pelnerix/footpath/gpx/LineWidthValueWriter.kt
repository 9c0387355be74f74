/*
 * Writes a fixed string as node text; the companion keeps shared instances, so every style that
 * uses a value reuses one object instead of building a new writer.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class LineWidthValueWriter(
    private val value: String
): (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(value)
    }

    companion object {
        val ALPHA = LineWidthValueWriter("99000000")
        val WIDTH_LARGE = LineWidthValueWriter("12")
        val WIDTH_SMALL = LineWidthValueWriter("6")
    }
}
