/*
 * Formats a distance given in meters as a localized string in the current unit system. Short
 * metric distances can switch to meters, and the number of decimal places is picked from the size
 * of the converted value.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import com.mapbox.turf.TurfConversion

open class DistanceFormatter(context: Context) : UnitFormatter(context) {
  /**
   * Replaces the base unitSystem, which falls back to resolveUnits, with getCurrentUnits.
   */
  override var unitSystem = DistanceUnit.getCurrentUnits(context)
  /**
   * When true, metric distances under 1000 m are shown in meters instead of kilometers.
   */
  open var convertToMeters = true

  open fun formatDistance(distance: Double, unitStyle: Verbosity = Verbosity.SHORT): String {
    val unit = when (unitSystem) {
      DistanceUnit.METRIC -> "kilometers"
      DistanceUnit.IMPERIAL -> "miles"
      DistanceUnit.NAUTICAL -> "nauticalmiles"
    }

    // numberFormat is shared and changed on each call, so its fraction digits must be set here
    // before every format.
    numberFormat.minimumFractionDigits = 2
    var convertedUnit = unit

    // Imperial and nautical values always stay in miles or nautical miles here; for example,
    // 1609.344 m gives 1.00 miles.
    if (convertToMeters && unit == "kilometers" && distance < 1000)
      convertedUnit = "meters"

    val converted = TurfConversion.convertLength(distance, "meters", convertedUnit)
    var rounding = 0.01

    if (convertedUnit == "meters") {
      rounding = 1.0
      numberFormat.minimumFractionDigits = 0
    } else if (converted > 100) {
      rounding = 1.0
      numberFormat.minimumFractionDigits = 0
    } else if (converted > 10) {
      rounding = 0.1
      numberFormat.minimumFractionDigits = 1
    }

    val rounded = roundToMultiple(rounding, converted)
    val roundedStr = numberFormat.format(rounded)
    return context.getString(getUnitStringRes(convertedUnit, unitStyle), roundedStr)
  }
}
