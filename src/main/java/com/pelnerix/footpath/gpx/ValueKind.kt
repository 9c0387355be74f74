package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

// Shared element contents, selected by ordinal.
class ValueKind(
    val ordinal: Int
) : (Node) -> Unit {
    /**
     * Ordinals 7 to 12 repeat 0 to 5, except that 7 and 10 nest LabelLineStyleWriter and
     * PolyLineStyleWriter; 6 is the fixed time text.
     */
    override fun invoke(element: Node) {
        with(element) {
            when (ordinal) {
                // Ordinals 0, 3, 7 and 10 add a nested LineStyle element; every other ordinal
                // writes plain text.
                0 -> "LineStyle"(init = OutlineLineStyleWriter)
                1 -> +"absolute"
                2 -> +"Shadow line"
                3 -> "LineStyle"(init = PlainLineStyleWriter)
                4 -> +"1"
                5 -> +"clampToGround"
                6 -> +"2000-01-01T00:00:00Z"
                7 -> "LineStyle"(init = LabelLineStyleWriter)
                8 -> +"absolute"
                9 -> +"Shadow line"
                10 -> "LineStyle"(init = PolyLineStyleWriter)
                11 -> +"1"
                12 -> +"clampToGround"
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Each constant's ordinal must match its branch above; ordinal 6 writes the same text as
     * EpochTimeWriter.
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
    }
}
