package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * Writes the outline LineStyle children in this order; the gx: prefixed names need the gx
 * namespace declared on an enclosing element.
 */
internal object OutlineLineStyleWriter : (Node) -> Unit {
    override fun invoke(lineStyle: Node) {
        with(lineStyle) {
            "color"(init = OutlineLineStyleValue.COLOR)
            "gx:outerColor"(init = OutlineLineStyleValue.OUTER_COLOR)
            "gx:physicalWidth"(init = OutlineLineStyleValue.PHYSICAL_WIDTH)
            "gx:outerWidth"(init = OutlineLineStyleValue.OUTER_WIDTH)
            "width"(init = OutlineLineStyleValue.WIDTH)
            "gx:labelVisibility"(init = OutlineLineStyleValue.LABEL_VISIBILITY)
        }
    }
}
