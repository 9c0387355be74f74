package com.pelnerix.footpath.guidance

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.ColorInt
import com.pelnerix.footpath.api.cropToTransparentPixels
import com.pelnerix.footpath.models.Maneuver
import com.pelnerix.footpath.ui.CompassIconFactory
import java.util.Locale

/** The maneuvers that begin after the route point [index]. */
fun List<Maneuver>.upcomingManeuvers(index: Int): List<Maneuver> = filter { it.shape.beginShapeIndex > index }

/** The maneuvers that begin at or before the route point [index]. */
fun List<Maneuver>.previousManeuvers(index: Int): List<Maneuver> = filter { it.shape.beginShapeIndex <= index }

/** An instruction ready to be spoken or shown: trimmed and starting with a capital in [languageTag]. */
fun formatInstructionText(text: String, languageTag: String): String =
    text.trim().replaceFirstChar { it.titlecase(Locale.forLanguageTag(languageTag)) }

/** The compass icon of the maneuver: the needle along its turn, ticks for the cross streets, a ring for a roundabout. */
fun Maneuver.createManeuverIcon(
    context: Context,
    @ColorInt needleColor: Int,
    @ColorInt tickColor: Int,
    @ColorInt hubColor: Int,
): Bitmap? {
    val ticks = intersections.map { it.shape.turnAngle }
    val icon = if (roundabout != null) {
        CompassIconFactory.renderCompassIconWithRing(shape.turnAngle, ticks, needleColor, tickColor, hubColor)
    } else {
        CompassIconFactory.renderCompassIcon(shape.turnAngle, ticks, needleColor, tickColor)
    }
    return icon.cropToTransparentPixels()
}
