/*
 * Formats a speed for display in the user's unit system: mph for imperial, km/h for metric and
 * knots for nautical, with short or long unit wording.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import com.pelnerix.footpath.R
import com.mapbox.turf.TurfConversion

class SpeedFormatter(context: Context) : UnitFormatter(context) {
    fun formatSpeed(speed: Double, unitStyle: Verbosity = Verbosity.SHORT): String {
        val unit = when (unitSystem) {
            DistanceUnit.IMPERIAL -> "miles"
            DistanceUnit.METRIC -> "kilometers"
            DistanceUnit.NAUTICAL -> "nauticalmiles"
        }

        // Converts the value as metres into the target unit and multiplies by 3600, so it takes
        // metres per second. For example, 10 m/s in metric gives 0.01 km × 3600 = 36 km/h.
        // Infinite or NaN input shows as 0.
        val mPerHour = TurfConversion.convertLength(
            if (speed.isInfinite() || speed.isNaN()) {
                0.0
            } else {
                speed
            }, "meters", unit
        ) * 3600
        // Rounded with roundToMultiple at a step of 0.1.
        val mPerHourRounded = roundToMultiple(0.1, mPerHour)

        val numStr = numberFormat.format(mPerHourRounded)

        // The string resource follows both verbosity and unit; any other unit or Verbosity falls
        // back to formatter_no_units.
        return context.getString(
            when (unitStyle) {
                Verbosity.SHORT -> {
                    when (unit) {
                        "miles" -> R.string.formatter_speed_mph_short
                        "kilometers" -> R.string.formatter_speed_km_per_h_short
                        "nauticalmiles" -> R.string.formatter_speed_knots_short
                        else -> R.string.formatter_no_units
                    }
                }
                Verbosity.LONG -> {
                    when (unit) {
                        "miles" -> R.string.formatter_speed_mph_long
                        "kilometers" -> R.string.formatter_speed_km_per_h_long
                        "nauticalmiles" -> R.string.formatter_speed_knots_long
                        else -> R.string.formatter_no_units
                    }
                }
                else -> R.string.formatter_no_units
            }, numStr
        )
    }
}
