/*
 * Turns a Maneuver into the text of course point nodes: its banner title, its instruction, a turn
 * type and a Date formatted by the caller's DateFormat. Each writer only holds its input and
 * writes when invoked on a node.
 */
package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.models.Maneuver
import java.text.DateFormat
import java.util.Date
import org.redundent.kotlin.xml.Node

internal class ManeuverWriter(private val maneuver: Maneuver) : (Node) -> Unit {
    override fun invoke(node: Node) {
        // A null banner title writes an empty text node, so the element is still present.
        node.text(maneuver.banner.title ?: "")
    }
}

internal class MTimestampWriter(
    private val dateFormat: DateFormat,
    private val time: Date,
) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(dateFormat.format(time))
    }
}

// Maps the maneuver to a TCX turn type.
internal class PointTypeWriter(private val maneuver: Maneuver) : (Node) -> Unit {
    override fun invoke(node: Node) {
        // The type is checked before the modifier: "arrive" with modifier "left" still gives
        // "Generic", "turn" with "slight_right" gives "Right", and an unlisted modifier such as
        // "uturn" falls through to "Generic".
        node.text(when (maneuver.maneuverType) {
            "arrive", "depart" -> "Generic"
            else -> when (maneuver.maneuverModifier) {
                "sharp_left",
                "slight_left",
                "left" -> "Left"

                "right",
                "sharp_right",
                "slight_right" -> "Right"

                "straight" -> "Straight"
                else -> "Generic"
            }
        })
    }
}

internal class NameWriter(private val maneuver: Maneuver) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(maneuver.instruction)
    }
}
