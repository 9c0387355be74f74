package com.pelnerix.footpath.utils

import android.content.Context
import com.mapbox.turf.TurfConversion

/** Formats elevations */
class ElevationFormatter(context: Context) : UnitFormatter(context) {
  /**
   * A pithy distance string with the correct units depending on the [unitSystem]
   * @param distanceMeters the distance in meters to format
   * @param unitStyle short or long unit names
   *
   * @return the nicely formatted distance string.
   */
  fun formatDistance(distanceMeters: Double, unitStyle: Verbosity = Verbosity.SHORT): String {
    // Imperial and nautical both format in feet.
    val toUnit = when (unitSystem) {
      DistanceUnit.IMPERIAL -> "feet"
      DistanceUnit.NAUTICAL -> "feet"
      DistanceUnit.METRIC -> "meters"
    }
    // toUnit serves as both the Turf unit name and the key for getUnitStringRes, so the two must
    // accept the same spelling.
    val distance = TurfConversion.convertLength(distanceMeters, "meters", toUnit)
    val distanceString = context.getString(
        getUnitStringRes(toUnit, unitStyle),
        numberFormat.format(roundToMultiple(1.0, distance))
    )

    return distanceString
  }
}
