/*
 * Shifts a color's saturation and lightness by given amounts in HSL space, keeping its hue and
 * clamping both results to 0..1.
 */
package com.pelnerix.footpath.utils

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.pelnerix.footpath.api.clampedTo

fun adjustColor(
  @ColorInt color: Int,
  saturationIncrement: Float,
  lightnessIncrement: Float
): Int {
  val hsl = FloatArray(3)
  ColorUtils.colorToHSL(color, hsl)
  // HSLToColor builds a fully opaque color, so any alpha in the input is lost.
  return ColorUtils.HSLToColor(
    floatArrayOf(
      hsl[0],
      (hsl[1] + saturationIncrement).clampedTo(0F..1F),
      (hsl[2] + lightnessIncrement).clampedTo(0F..1F)
    )
  )
}
