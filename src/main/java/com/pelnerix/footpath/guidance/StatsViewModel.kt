/*
 * Formats live stats of the current TrackRecorder, read from the TrackManager singleton: distance,
 * elapsed time, elevation, speed or pace, and the next sunrise or sunset. Each getter picks a unit
 * system through usesImperialUnits and formats with one of the shared formatters. It then passes
 * the text through formatCached, which splits it into value and units and reuses the previous
 * UnitComponents per key while the text is unchanged. Sun times are computed lazily in
 * getSunTimeText and kept in fields that getSunText reads, so getSunText shows the sunset label
 * until getSunTimeText has run.
 */
package com.pelnerix.footpath.guidance

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.guidance.tracking.SimulationTracker
import com.pelnerix.footpath.guidance.tracking.TrackRecorder
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.ElevationFormatter
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.DurationFormatter
import com.pelnerix.footpath.utils.PaceFormatter
import com.pelnerix.footpath.utils.SpeedFormatter
import com.pelnerix.footpath.utils.UnitComponents
import com.pelnerix.footpath.utils.Verbosity
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class StatsViewModel(application: Application) : AndroidViewModel(application) {

    fun getContext(): Context {
        return getApplication<Application>().applicationContext
    }

    /**
     * Distance comes from the track stats, or 0.0 with no tracker or track; NAUTICAL is chosen
     * when usesImperialUnits is true, otherwise the units current for the context.
     */
    fun getDistance(): UnitComponents {
        val t = getTracker()?.track
        distanceFormatter.unitSystem = if (usesImperialUnits()) DistanceUnit.NAUTICAL else DistanceUnit.getCurrentUnits(getContext())
        val dd = getTracker()?.track?.stats?.distance ?: 0.0
        val formatted = distanceFormatter.formatDistance(dd, Verbosity.LONG)
        return formatCached(formatted, "distance")
    }

    /**
     * Same as getDistance but with SHORT verbosity and its own cache key, so both forms stay
     * cached side by side.
     */
    fun getDistanceShort(): UnitComponents {
        val t = getTracker()?.track
        distanceFormatter.unitSystem = if (usesImperialUnits()) DistanceUnit.NAUTICAL else DistanceUnit.getCurrentUnits(getContext())
        val dd = getTracker()?.track?.stats?.distance ?: 0.0
        val formatted = distanceFormatter.formatDistance(dd, Verbosity.SHORT)
        return formatCached(formatted, "distanceShort")
    }

    fun getElapsedTime(): UnitComponents {
        // Sums the duration of every track point; getSpeedFactor makes the total 0 under
        // SimulationTracker and leaves it unchanged otherwise.
        val seconds = (getTracker()?.track?.trackPoints?.fold(0.0) { acc, h -> acc + h.duration } ?: 0.0) * (getSpeedFactor());
        return formatCached(elapsedFormatter.formatDuration(seconds, Verbosity.NONE), "elapsedTime")
    }

    /**
     * Formats the tracker's altitude, or 0.0 with no tracker, using the same unit choice as
     * distance.
     */
    fun getElevation(): UnitComponents {
        elevationFormatter.unitSystem = if (usesImperialUnits()) DistanceUnit.NAUTICAL else DistanceUnit.getCurrentUnits(getContext())
        return formatCached(
            elevationFormatter.formatDistance(getTracker()?.altitude ?: 0.0), "elevation",
        )
    }

    /**
     * True only when the track's activity profile is nautical and the fph_units preference,
     * defaulting to system, equals none of the first three DistanceUnit values; without a track or
     * activity it is false.
     */
    fun usesImperialUnits(): Boolean {
        val t = getTracker()?.track
        val act = t?.activity
        if (act != null && act.profile.nautical) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            val unitPreference = sharedPref.getString("fph_units", "system")
            val units = DistanceUnit.values().take(3).find { u -> u.value == unitPreference}
            return units == null
        }
        return false
    }


    fun getSpeed(): UnitComponents {
        paceFormatter.unitSystem = if (usesImperialUnits()) DistanceUnit.NAUTICAL else DistanceUnit.getCurrentUnits(getContext())
        speedFormatter.unitSystem = if (usesImperialUnits()) DistanceUnit.NAUTICAL else DistanceUnit.getCurrentUnits(getContext())
        // With no tracker, a pace of 0.0 is shown under the same speed key.
        val tracker = getTracker() ?: return formatCached(paceFormatter.formatPace(0.0), "speed")
        val speed = tracker.currentSpeed / (getSpeedFactor())
        // Assumes the tracker has a track with an activity, since the !! throw
        // NullPointerException otherwise; a profile with pace false is shown as speed, otherwise
        // as pace.
        val isWay = !tracker.track!!.activity!!.profile.pace
        return if (isWay) {
            formatCached(speedFormatter.formatSpeed(speed), "speed")
        } else {
            formatCached(paceFormatter.formatPace(speed), "speed")
        }
    }

    /**
     * Returns 1.0 for a live recorder and 0.0 for a SimulationTracker; elapsed time multiplies by
     * it and speed divides by it.
     */
    fun getSpeedFactor(): Double {
        return if (getTracker() is SimulationTracker) 0.0 else 1.0;
    }

    /**
     * Filled on the first getSunTimeText call that has a location, and refreshed there once the stored sunset has passed.
     */
    private var sunCalculator : SunriseSunsetCalculator? = null
    /**
     * Sunrise and sunset of the day being shown, null until getSunTimeText computes them or when
     * the calculator returns no time.
     */
    private var dayStart : Date? = null
    private var dayEnd : Date? = null
    /**
     * Those times formatted in the locale's short time style by timeFormat.
     */
    private var sunriseText : String? = null
    private var sunsetText : String? = null
    private val distanceFormatter = DistanceFormatter(getContext())
    private val elevationFormatter = ElevationFormatter(getContext())
    private val elapsedFormatter = DurationFormatter(getContext())
    private val paceFormatter = PaceFormatter(getContext())
    private val speedFormatter = SpeedFormatter(getContext())
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * Holds one UnitComponents per getter key, replaced whenever that getter's text changes.
     */
    private val statsCache = mutableMapOf<String, UnitComponents>()

    /**
     * Splits formatted text into number and units: for "12.5 km" the pattern matches "12.5"
     * (digits with an optional trailing separator, repeated), giving value 12.5 and units km,
     * while "1:05:30" matches whole and leaves the units empty.
     */
    private fun formatCached(string: String, key: String): UnitComponents {
        val cached = statsCache[key]
        if (cached != null && cached.raw == string) {
            return cached
        }
        var number: String? = null
        var suffix: String? = null
        // If several runs match, the last one wins and the rest stays in the units; with no match
        // both stay null.
        for (e in Regex("(\\-?\\d+[\\.\\,\\:\\'\\\"]?|[\\-\\'\\-\\\"])+").findAll(string)) {
            number = e.value
            suffix = string.replaceRange(e.range, "").trim()
        }
        val components = UnitComponents(raw = string, value = number, units = suffix)
        statsCache[key] = components
        return components
    }

    /**
     * Label for getSunTimeText's value: sunset while now lies between the stored sunrise and
     * sunset or before any times are stored, sunrise otherwise.
     */
    fun getSunText(): String {
        val setText = getContext().getString(R.string.tracker_stats_sunset)
        val riseText = getContext().getString(R.string.tracker_stats_sunrise)
        val now = Date()
        val result = if (dayStart != null && dayEnd != null) {
            if (now >= dayStart!! && now <= dayEnd!!) {
                setText
            } else {
                riseText
            }
        } else {
            setText
        }
        return result
    }

    fun getSunTimeText(): String {
        // Returns "---" until the tracker has a location.
        val current = getTracker()?.lastLocation ?: return "---"
        // Recomputes on the first call and after the stored sunset passes; the calculator keeps
        // the first location and the default time zone.
        if (sunCalculator == null || (dayEnd != null && Date() > dayEnd!!)) {
            val now = Calendar.getInstance()
            if (sunCalculator == null) {
                sunCalculator = SunriseSunsetCalculator(Location(current.latitude, current.longitude), TimeZone.getDefault())
            }
            // If today's sunset is already past, the next day is used: at 22:00 with sunset at
            // 20:30, dayStart becomes tomorrow's sunrise, so the sunrise time shows overnight.
            if (sunCalculator!!.getOfficialSunsetCalendarForDate(now)?.time?.before(now.time) == true) {
                now.add(Calendar.DAY_OF_MONTH, 1)
            }
            dayStart = sunCalculator!!.getOfficialSunriseCalendarForDate(now)?.time
            dayEnd = sunCalculator!!.getOfficialSunsetCalendarForDate(now)?.time
            sunriseText = dayStart?.let { timeFormat.format(it) }
            sunsetText = dayEnd?.let { timeFormat.format(it) }
        }
        // The calculator may return no time, which leaves the texts null.
        if (sunriseText == null || sunsetText == null) {
            return "---"
        }
        val now = Date()
        val result = if (now >= dayStart!! && now <= dayEnd!!) {
            sunsetText!!
        } else {
            sunriseText!!
        }
        return result
    }

    fun getTracker(): TrackRecorder? {
        // Throws IllegalStateException when TrackManager has no instance; a null tracker is passed
        // on and the getters fall back to defaults.
        val s = TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")
        return s.tracker
    }

}
