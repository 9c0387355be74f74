/*
 * Fills a LineStyle element with color, physical width and width children taken from
 * LineWidthValueWriter constants. ValueKind ordinal 3 nests it.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal object PlainLineStyleWriter : (Node) -> Unit {
    override fun invoke(lineStyle: Node) {
        with(lineStyle) {
            "color"(init = LineWidthValueWriter.ALPHA)
            "gx:physicalWidth"(init = LineWidthValueWriter.WIDTH_LARGE)
            "width"(init = LineWidthValueWriter.WIDTH_SMALL)
        }
    }
}
