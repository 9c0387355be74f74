/*
 * Fills a LineStyle element with six children: two colors, three widths and label visibility, each
 * from the matching LineStyleValueWriter alias. ValueKind ordinal 0 nests it.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal object OutlineLineStyleWriter : (Node) -> Unit {
    override fun invoke(lineStyle: Node) {
        with(lineStyle) {
            "color"(init = LineStyleValueWriter.COLOR)
            "gx:outerColor"(init = LineStyleValueWriter.OUTER_COLOR)
            "gx:physicalWidth"(init = LineStyleValueWriter.PHYSICAL_WIDTH)
            "gx:outerWidth"(init = LineStyleValueWriter.OUTER_WIDTH)
            "width"(init = LineStyleValueWriter.WIDTH)
            "gx:labelVisibility"(init = LineStyleValueWriter.LABEL_VISIBILITY)
        }
    }
}
