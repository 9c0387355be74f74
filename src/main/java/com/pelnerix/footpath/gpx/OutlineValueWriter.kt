/*
 * Writes a fixed string as node text; PolyStyleWriter reads the three shared companion instances
 * to fill its color and width elements.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class OutlineValueWriter(
    private val value: String
): (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(value)
    }

    companion object {
        val ALPHA = OutlineValueWriter("99000000")
        val WIDTH_LARGE = OutlineValueWriter("12")
        val WIDTH_SMALL = OutlineValueWriter("6")
    }
}
