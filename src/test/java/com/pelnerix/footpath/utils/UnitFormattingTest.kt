/*
 * Fixes the text that the unit formatters produce under Robolectric: which unit system applies,
 * and how distance, elevation, speed and duration are rounded and worded. Each test writes its
 * choice to the fph_units preference with commit, so the value is stored before a formatter reads
 * it. Some expectations depend on the default locale, so it is set to US before each test and
 * restored afterwards.
 */
package com.pelnerix.footpath.utils

import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** The unit choice ("fph_units" or the locale) and the formatting rules the screens show. */
@RunWith(RobolectricTestRunner::class)
class UnitFormattingTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * This is captured when JUnit builds the instance for a test, before usLocale changes the
   * locale.
   */
  private val saved = Locale.getDefault()

  @Before
  fun usLocale() = Locale.setDefault(Locale.US)

  @After
  fun restoreLocale() = Locale.setDefault(saved)

  private fun units(value: String) =
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fph_units", value).commit()

  @Test
  fun unitsComeFromTheSavedChoiceElseTheLocale() {
    // "system" counts as unset, so the US locale gives imperial.
    units("system")
    assertEquals(true, DistanceUnit.isUnitsUnset(context))
    assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.getCurrentUnits(context))
    // With the UK locale the two calls differ: resolveUnits gives imperial, getCurrentUnits gives
    // metric.
    Locale.setDefault(Locale.UK)
    assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.resolveUnits(context))
    assertEquals(DistanceUnit.METRIC, DistanceUnit.getCurrentUnits(context))
    Locale.setDefault(Locale.GERMANY)
    assertEquals(DistanceUnit.METRIC, DistanceUnit.resolveUnits(context))

    // An explicit choice overrides the locale, which is still Germany here.
    units("nautical")
    assertEquals(false, DistanceUnit.isUnitsUnset(context))
    assertEquals(DistanceUnit.NAUTICAL, DistanceUnit.resolveUnits(context))
    assertEquals(DistanceUnit.NAUTICAL, DistanceUnit.getCurrentUnits(context))
  }

  @Test
  fun distanceRoundsByMagnitudeInTheChosenUnit() {
    units("metric")
    val metric = DistanceFormatter(context)
    // 849.6 rounds to whole metres below 1 km. At 1500 the value is shown in km with two decimals,
    // at 12345 with one, and at 1234567 with none and a thousands separator.
    assertEquals("850 m", metric.formatDistance(849.6))
    assertEquals("1.50 km", metric.formatDistance(1500.0))
    assertEquals("12.3 km", metric.formatDistance(12345.0))
    assertEquals("1,235 kilometers", metric.formatDistance(1234567.0, Verbosity.LONG))
    // With conversion off, 500.0 is shown as 0.50 km instead of 500 m.
    metric.convertToMeters = false
    assertEquals("0.50 km", metric.formatDistance(500.0))

    units("imperial")
    // 804.672 m is exactly half of 1609.344 m, one mile. 1852 m is one nautical mile.
    assertEquals("0.50 mi", DistanceFormatter(context).formatDistance(804.672))
    units("nautical")
    assertEquals("1.00 nm", DistanceFormatter(context).formatDistance(1852.0))
  }

  @Test
  fun elevationIsMetersOrFeet() {
    units("metric")
    assertEquals("1,234 m", ElevationFormatter(context).formatDistance(1234.4))
    units("nautical")
    // Nautical elevation uses feet: 100 / 0.3048 = 328.08, shown as 328.
    assertEquals("328 feet", ElevationFormatter(context).formatDistance(100.0, Verbosity.LONG))
  }

  @Test
  fun speedIsPerHourInTheChosenUnit() {
    units("metric")
    val metric = SpeedFormatter(context)
    // 10 m/s × 3.6 = 36 km/h. NaN is shown as 0.
    assertEquals("36 km/h", metric.formatSpeed(10.0))
    assertEquals("0 km/h", metric.formatSpeed(Double.NaN))
    assertEquals("36 kilometers per hour", metric.formatSpeed(10.0, Verbosity.LONG))
    units("imperial")
    // 10 × 3600 / 1609.344 = 22.37 mph. 36 / 1.852 = 19.44 kn.
    assertEquals("22.4 mph", SpeedFormatter(context).formatSpeed(10.0))
    units("nautical")
    assertEquals("19.4 kn", SpeedFormatter(context).formatSpeed(10.0))
  }

  @Test
  fun durationInEachStyle() {
    val f = DurationFormatter(context)
    // 90000 s is 25 hours. This style does not roll over into days.
    assertEquals("25:00:00", f.formatDuration(90000.0, Verbosity.NONE))
    // 65.9 gives 01:05, not 01:06, so fractions of a second are dropped, not rounded.
    assertEquals("01:05", f.formatDuration(65.9, Verbosity.NONE))
    assertEquals("1 hour", f.formatDuration(3600.0, Verbosity.LONG))
    // 7265 = 2 × 3600 + 60 + 5. The singular is used for a count of one.
    assertEquals("2 hours, 1 minute, 5 seconds", f.formatDuration(7265.0, Verbosity.LONG))
    assertEquals("0 seconds", f.formatDuration(0.0, Verbosity.LONG))
    // 93784 s is 1 d 2 h 3 m 4 s, and 3725 s is 1 h 2 m 5 s. In both, the seconds are left out.
    // Under an hour they are shown.
    assertEquals("1d 2h 3m", f.formatDuration(93784.0, Verbosity.SHORT))
    assertEquals("1h 2m", f.formatDuration(3725.0, Verbosity.SHORT))
    assertEquals("1m 5s", f.formatDuration(65.0, Verbosity.SHORT))
    assertEquals("5s", f.formatDuration(5.0, Verbosity.SHORT))
  }
}
