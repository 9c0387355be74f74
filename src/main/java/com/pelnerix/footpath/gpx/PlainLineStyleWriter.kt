package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * Plain LineStyle: color, physical width and width only, with no outer color or label.
 */
internal object PlainLineStyleWriter : (Node) -> Unit {
    override fun invoke(lineStyle: Node) {
        with(lineStyle) {
            "color"(init = PlainLineStyleValue.COLOR)
            "gx:physicalWidth"(init = PlainLineStyleValue.PHYSICAL_WIDTH)
            "width"(init = PlainLineStyleValue.WIDTH)
        }
    }
}
