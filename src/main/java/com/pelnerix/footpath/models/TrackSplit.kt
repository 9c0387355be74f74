package com.pelnerix.footpath.models

import android.content.Context
import com.pelnerix.footpath.R
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.Verbosity
import com.mapbox.turf.TurfConversion

/**
 * A single split in a trip.
 *
 * @property unit What unit the split is in
 * @property distance Distance in meters
 * @property duration Duration in seconds
 * @property cumulativeDistance Cumulative distance up to and including this leg in meters
 * @property cumulativeDuration Cumulative duration up to and including this leg in seconds
 */
data class TrackSplit(
    val unit: DistanceUnit,
    val distance: Double,
    val duration: Double,
    val cumulativeDistance: Double,
    val cumulativeDuration: Double
) {
    fun formatDistance(context: Context): String {
        // Splits shorter than 0.98 of one unit, such as a trailing partial split, show a plain
        // distance instead of a split label. For Mile the threshold is 0.98 × 1609.34 ≈ 1577 m.
        return if (distance < TurfConversion.convertLength(0.98, unit.getPluralName(), "meters")) {
            val formatter = DistanceFormatter(context)
            formatter.unitSystem =
                when (unit) {
                    DistanceUnit.Kilometer -> com.pelnerix.footpath.utils.DistanceUnit.METRIC
                    DistanceUnit.NauticalMile ->
                        com.pelnerix.footpath.utils.DistanceUnit.NAUTICAL
                    else -> com.pelnerix.footpath.utils.DistanceUnit.IMPERIAL
                }
            formatter.formatDistance(distance, Verbosity.SHORT)
        } else {
            when (unit) {
                DistanceUnit.Mile ->
                    context.getString(R.string.split_format_mile, value())
                DistanceUnit.Kilometer ->
                    context.getString(R.string.split_format_kilometer, value())
                DistanceUnit.NauticalMile ->
                    context.getString(R.string.split_format_nauticalMile, value())
                // The minute label takes no value argument.
                DistanceUnit.Minute ->
                    context.getString(R.string.split_format_minutes)

            }
        }
    }

    /**
     * The value is cumulative, not per split. For Minute, 1800 s gives 30.0. Otherwise meters are
     * converted to the unit, so 3218.7 m in Mile gives about 2.0.
     */
    fun value(): Double {
        return if (unit == DistanceUnit.Minute) {
            cumulativeDuration / 60.0
        } else {
            TurfConversion.convertLength(cumulativeDistance, "meters", unit.getPluralName())
        }
    }
}
