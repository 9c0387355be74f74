/*
 * Serves as the base for the unit formatters. It holds the context, the default locale, the unit
 * system, and one locale-aware number format that subclasses change between calls. It maps unit
 * names and verbosity to string resource ids and rounds a value to the nearest step. Unit names
 * are the plain strings also passed to Turf conversions.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import com.pelnerix.footpath.R
import java.text.NumberFormat
import java.util.Locale

open class UnitFormatter(val context: Context) {
  /**
   * The locale is read once at construction, so later locale changes do not reach numberFormat.
   */
  val locale: Locale = Locale.getDefault()
  open var unitSystem: DistanceUnit = DistanceUnit.resolveUnits(context)
  val numberFormat: NumberFormat = NumberFormat.getNumberInstance(locale)

  /**
   * Unit names other than the five listed, or any style other than SHORT and LONG, fall back to
   * formatter_no_units.
   */
  fun getUnitStringRes(unit: String, unitStyle: Verbosity): Int {
    var stringId = R.string.formatter_no_units

    if (unitStyle == Verbosity.SHORT) {
      when (unit) {
        "meters" -> stringId = R.string.formatter_length_meters_short
        "kilometers" -> stringId = R.string.formatter_length_kilometers_short
        "feet" -> stringId = R.string.formatter_length_feet_short
        "miles" -> stringId = R.string.formatter_length_miles_short
        "nauticalmiles" -> stringId = R.string.formatter_length_nautical_miles_short
      }
    } else if (unitStyle == Verbosity.LONG) {
      when (unit) {
        "meters" -> stringId = R.string.formatter_length_meters_long
        "kilometers" -> stringId = R.string.formatter_length_kilometers_long
        "feet" -> stringId = R.string.formatter_length_feet_long
        "miles" -> stringId = R.string.formatter_length_miles_long
        "nauticalmiles" -> stringId = R.string.formatter_length_nautical_miles_long
      }
    }

    return stringId
  }

  /**
   * Pace has no meters or feet entries, so those units also get formatter_no_units.
   */
  fun getPaceStringRes(unit: String, unitStyle: Verbosity): Int {
    var stringId = R.string.formatter_no_units

    if (unitStyle == Verbosity.SHORT) {
      when (unit) {
        "kilometers" -> stringId = R.string.formatter_pace_per_km_short
        "miles" -> stringId = R.string.formatter_pace_per_mile_short
        "nauticalmiles" -> stringId = R.string.formatter_pace_per_nautical_mile_short
      }
    } else if (unitStyle == Verbosity.LONG) {
      when (unit) {
        "kilometers" -> stringId = R.string.formatter_pace_per_km_long
        "miles" -> stringId = R.string.formatter_pace_per_mile_long
        "nauticalmiles" -> stringId = R.string.formatter_pace_per_nautical_mile_long
      }
    }

    return stringId
  }

  /**
   * Counts how many steps of value fit in multiple, rounds that count to the nearest whole number
   * with halves going up, and scales back. Callers pass the step first; for example, value 0.5 and
   * multiple 1.3 give 2.6, then 3, then 1.5.
   */
  fun roundToMultiple(value: Double, multiple: Double): Double {
    val roundingMultiplier = multiple / value

    // NaN arises when either input is NaN or when both are zero.
    if (roundingMultiplier.isNaN())
      throw IllegalArgumentException("Cannot round NaN value.")

    val roundingResult: Int = when {
      // Counts beyond the Int range are clamped before scaling back, which caps very large
      // results.
      roundingMultiplier > Int.MAX_VALUE -> Int.MAX_VALUE
      roundingMultiplier < Int.MIN_VALUE -> Int.MIN_VALUE
      else -> Math.round(roundingMultiplier).toInt()
    }

    return roundingResult * value
  }
}
