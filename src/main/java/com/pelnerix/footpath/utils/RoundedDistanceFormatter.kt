/*
 * Formats distances like its parent but rounds them to coarse, readable steps and drops trailing
 * zeros. Short metric distances always switch to meters, and short imperial ones can switch to
 * feet. Whole miles or kilometers in long style use plural resources.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import com.pelnerix.footpath.R
import com.mapbox.turf.TurfConversion
import java.math.RoundingMode
import kotlin.math.round

open class RoundedDistanceFormatter(context: Context) : DistanceFormatter(context) {
  /**
   * When true, non-meter and non-feet values of 4 units or less round to 0.5 or 0.25 instead of
   * 0.01.
   */
  var useFineSmallRounding: Boolean = false
  /**
   * Here this flag only controls the switch from miles to feet below 250 m, since metric distances
   * under 1000 m always switch to meters.
   */
  override var convertToMeters: Boolean = false

  override fun formatDistance(distance: Double, unitStyle: Verbosity): String {
    val unit = when (unitSystem) {
      DistanceUnit.METRIC -> "kilometers"
      DistanceUnit.IMPERIAL -> "miles"
      DistanceUnit.NAUTICAL -> "nauticalmiles"
    }

    numberFormat.minimumFractionDigits = 0
    var convertedUnit = unit

    if (unit == "kilometers" && distance < 1000)
      convertedUnit = "meters"
    if (convertToMeters && convertedUnit == "miles" && distance < 250)
      convertedUnit = "feet"

    val converted = TurfConversion.convertLength(distance, "meters", convertedUnit)
    val rounding: Double

    // Meters step by 100 above 500, by 50 above 100, and by 10 otherwise; for example, 730 m gives
    // 700 and 120 m gives 100.
    if (convertedUnit == "meters") {
      rounding = when {
        converted > 500 -> 100.0
        converted > 100 -> 50.0
        else -> 10.0
      }
    } else if (convertedUnit == "feet") {
      rounding = when {
        converted > 50 -> 50.0
        else -> 10.0
      }
    } else {
      rounding = when {
        converted > 10 -> 1.0
        converted > 4 -> {
          // This rounding mode stays set on the shared numberFormat for all later calls on this
          // instance.
          numberFormat.roundingMode = RoundingMode.HALF_UP
          1.0
        }
        useFineSmallRounding -> when {
          converted > 0.5 -> 0.5
          else -> 0.25
        }
        else -> 0.01
      }
    }

    // For example, 4500 m in metric is 4.5 km, which rounds to 5 with a step of 1. In long style
    // that whole value goes to the kilometers plural.
    val rounded = roundToMultiple(rounding, converted)
    // Whole values in long style use the plural resources
    if (rounded == round(rounded) && unitStyle == Verbosity.LONG) {
      when (convertedUnit) {
        "miles" -> return context.resources.getQuantityString(
          R.plurals.plurals_miles,
          rounded.toInt(),
          rounded.toInt()
        )

        "kilometers" -> return context.resources.getQuantityString(
          R.plurals.plurals_kilometers,
          rounded.toInt(),
          rounded.toInt()
        )
      }
    }

    val roundedStr = numberFormat.format(rounded)
    return context.getString(getUnitStringRes(convertedUnit, unitStyle), roundedStr)
  }

  /**
   * Passes SHORT explicitly, although the override also inherits SHORT as its default style from
   * the base declaration.
   */
  @Suppress("unused")
  open fun formatDistanceShort(distance: Double): String {
    return formatDistance(distance, Verbosity.SHORT)
  }
}
