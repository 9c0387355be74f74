/*
 * Writes one fixed text value into a LineStyle child, picked by ordinal. The companion builds one
 * instance per ordinal and exposes them again under the names of the elements that
 * OutlineLineStyleWriter fills.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

class LineStyleValueWriter(val ordinal: Int) : (Node) -> Unit {
    override fun invoke(lineStyle: Node) {
        with(lineStyle) {
            // Ordinals follow OutlineLineStyleWriter's child order: 0 and 1 are the two colors, 2
            // to 4 the widths, and 5 label visibility. Any other ordinal throws
            // NullPointerException.
            when (ordinal) {
                0 -> text("FFFF7F00")
                1 -> text("FFAA5000")
                2 -> text("12")
                3 -> text("0.25")
                4 -> text("4")
                5 -> text("1")
                else -> throw NullPointerException()
            }
        }
    }

    companion object {
        @JvmField val COLOR_ORANGE = LineStyleValueWriter(0)
        @JvmField val COLOR_TRANSLUCENT_ORANGE = LineStyleValueWriter(1)
        @JvmField val WIDTH_TWELVE = LineStyleValueWriter(2)
        @JvmField val WIDTH_QUARTER = LineStyleValueWriter(3)
        @JvmField val WIDTH_FOUR = LineStyleValueWriter(4)
        @JvmField val WIDTH_ONE = LineStyleValueWriter(5)

        // The same values under the LineStyle element names they fill.
        @JvmField val COLOR = COLOR_ORANGE
        @JvmField val OUTER_COLOR = COLOR_TRANSLUCENT_ORANGE
        @JvmField val PHYSICAL_WIDTH = WIDTH_TWELVE
        @JvmField val OUTER_WIDTH = WIDTH_QUARTER
        @JvmField val WIDTH = WIDTH_FOUR
        @JvmField val LABEL_VISIBILITY = WIDTH_ONE
    }
}
