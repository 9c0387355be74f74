/*
 * Writes a fixed string as node text; the companion groups reusable color and width instances, so
 * style builders share one object per value. Width values are strings, so "0.25" is written
 * exactly as given.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class StyleValueWriter(
    private val value: String,
): (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(value)
    }

    companion object {
        val COLOR_ORANGE = StyleValueWriter("FFFF7F00")
        val COLOR_TRANSLUCENT_ORANGE = StyleValueWriter("FFAA5000")

        val WIDTH_TWELVE = StyleValueWriter("12")
        val WIDTH_QUARTER = StyleValueWriter("0.25")
        val WIDTH_FOUR = StyleValueWriter("4")
        val WIDTH_ONE = StyleValueWriter("1")
    }
}
