/*
 * Turns a speed into a pace per kilometre, mile or nautical mile, chosen by the inherited unit
 * system. The long style hands the time to a DurationFormatter made on first use, while the short
 * style builds a minutes'seconds text itself. Both wrap the result in the string resource picked
 * by getPaceStringRes.
 */
package com.pelnerix.footpath.utils

import android.content.Context

import com.mapbox.turf.TurfConversion

class PaceFormatter(context: Context) : UnitFormatter(context) {
    private lateinit var timeFormatter: DurationFormatter

    @Suppress("MagicNumber")
    fun formatPace(
        speed: Double, unitStyle: Verbosity = Verbosity.SHORT
    ): String {
        val distanceUnit = when (unitSystem) {
            DistanceUnit.METRIC -> "kilometers"
            DistanceUnit.IMPERIAL -> "miles"
            DistanceUnit.NAUTICAL -> "nauticalmiles"
        }

        // Inverting the length per time unit gives time per distance unit. For example, 2.5 meters
        // per second converts to 0.0025 km, which is 400 seconds per km.
        val timePerDist = 1 / TurfConversion.convertLength(speed, "meters", distanceUnit)

        if (unitStyle == Verbosity.LONG) {
            if (!this::timeFormatter.isInitialized) {
                timeFormatter =
                    DurationFormatter(
                        context
                    )
            }

            return context.getString(
                getPaceStringRes(
                    distanceUnit,
                    unitStyle
                ),
                timeFormatter.formatDuration(timePerDist, unitStyle)
            )
        } else {
            val timePerDistSeconds = timePerDist.toLong()
            // Seconds are truncated before splitting, so 400.9 seconds prints as 6'40".
            var pace = "%01d'%02d\"".format(
                timePerDistSeconds / 60,
                timePerDistSeconds % 60
            )

            // Zero speed makes the division infinite, and any pace not above zero or over 6000
            // seconds shows the dash placeholder instead.
            if (timePerDist <= 0 || timePerDist > 60_00 || speed == 0.0) {
                pace = "-'--\""
            }

            return context.getString(
                getPaceStringRes(
                    distanceUnit,
                    unitStyle
                ), pace
            )
        }
    }
}
