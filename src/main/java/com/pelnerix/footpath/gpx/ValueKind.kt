/*
 * Supplies the fixed content of shared KML elements, chosen by ordinal. Invoking an instance on a
 * node either adds text or nests a LineStyle child filled by another writer. The companion holds
 * one shared instance per ordinal plus aliases, so callers such as PlacemarkWriter,
 * LineStringWriter and PointWriter pass a constant as an element's init.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

// Shared element contents, selected by ordinal.
class ValueKind(
    val ordinal: Int
) : (Node) -> Unit {
    /**
     * Ordinals 7 to 12 repeat 0 to 5, except that 7 and 10 nest LineStyleWriter and
     * PolyStyleWriter; 6 is the fixed time text.
     */
    override fun invoke(element: Node) {
        with(element) {
            // Any ordinal outside 0 to 12 throws NullPointerException. For example, TESSELLATE,
            // ordinal 4, writes the text 1.
            when (ordinal) {
                0 -> "LineStyle"(init = OutlineLineStyleWriter)
                1 -> text("absolute")
                2 -> text("Shadow line")
                3 -> "LineStyle"(init = PlainLineStyleWriter)
                4 -> text("1")
                5 -> text("clampToGround")
                6 -> text("2000-01-01T00:00:00Z")
                7 -> "LineStyle"(init = LineStyleWriter)
                8 -> text("absolute")
                9 -> text("Shadow line")
                10 -> "LineStyle"(init = PolyStyleWriter)
                11 -> text("1")
                12 -> text("clampToGround")
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Instances keep no state besides the ordinal, so each constant can be reused across
     * documents.
     */
    companion object {
        @JvmField val LINE_STYLE_OUTLINE: ValueKind = ValueKind(0)
        @JvmField val ALTITUDE_ABSOLUTE: ValueKind = ValueKind(1)
        @JvmField val NAME_SHADOW_LINE: ValueKind = ValueKind(2)
        @JvmField val LINE_STYLE_PLAIN: ValueKind = ValueKind(3)
        @JvmField val TESSELLATE: ValueKind = ValueKind(4)
        @JvmField val ALTITUDE_CLAMP: ValueKind = ValueKind(5)
        @JvmField val EPOCH_TIME: ValueKind = ValueKind(6)
        @JvmField val LINE_STYLE_LABEL: ValueKind = ValueKind(7)
        @JvmField val ALTITUDE_ABSOLUTE_LABEL: ValueKind = ValueKind(8)
        @JvmField val NAME_SHADOW_LINE_LABEL: ValueKind = ValueKind(9)
        @JvmField val LINE_STYLE_POLY: ValueKind = ValueKind(10)
        @JvmField val TESSELLATE_LABEL: ValueKind = ValueKind(11)
        @JvmField val ALTITUDE_CLAMP_LABEL: ValueKind = ValueKind(12)

        // Names used by the route folder (0-5) and the track segment placemarks (7-12).
        @JvmField val STYLE: ValueKind = LINE_STYLE_OUTLINE
        /**
         * ALTITUDE_MODE writes absolute, unlike ALTITUDE_CLAMP, which LineStringWriter uses for
         * clampToGround.
         */
        @JvmField val ALTITUDE_MODE: ValueKind = ALTITUDE_ABSOLUTE
        @JvmField val STYLE_LINE: ValueKind = LINE_STYLE_LABEL
        @JvmField val ALTITUDE_MODE_LINE: ValueKind = ALTITUDE_ABSOLUTE_LABEL
        /**
         * NAME_POLYGON, ordinal 9, writes the same Shadow line text as NAME_SHADOW_LINE.
         */
        @JvmField val NAME_POLYGON: ValueKind = NAME_SHADOW_LINE_LABEL
        @JvmField val STYLE_POLYGON: ValueKind = LINE_STYLE_POLY
        @JvmField val ALTITUDE_MODE_POLYGON: ValueKind = ALTITUDE_CLAMP_LABEL
    }
}
