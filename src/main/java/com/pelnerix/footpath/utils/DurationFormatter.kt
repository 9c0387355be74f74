/*
 * Turns a number of seconds into a localized duration string in one of three styles: a colon
 * clock, plural word parts, or a resource pattern. The input is cut to whole seconds and split
 * once into days, hours, minutes and seconds, and each style uses the parts it needs.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import com.pelnerix.footpath.R

class DurationFormatter(context: Context) : UnitFormatter(context) {
  fun formatDuration(seconds: Double, unitStyle: Verbosity): String {
    // Fractions are dropped; for example, 90061.9 becomes 90061, which splits into 1 day, 1 hour,
    // 1 minute and 1 second.
    val secondsLong = seconds.toLong()
    val days = (secondsLong / 86400).toLong()
    val hours = ((secondsLong % 86400) / 3600).toLong()
    val minutes = ((secondsLong % 3600) / 60).toLong()
    val secondsRemaining = (secondsLong % 60).toLong()

    if (unitStyle == Verbosity.NONE) {
      // Hours are not wrapped into days here
      val totalHours = secondsLong / 3600
      // With hours present, 90061 gives 25:01:01. Under an hour only minutes and seconds show, so
      // 307 gives 05:07.
      val partsInOrder = when {
        totalHours > 0 -> listOf(
          totalHours.toString(),
          minutes.toString().padStart(2, '0'),
          secondsRemaining.toString().padStart(2, '0')
        )
        else -> listOf(
          minutes.toString().padStart(2, '0'),
          secondsRemaining.toString().padStart(2, '0')
        )
      }

      return partsInOrder.joinToString(":")
    } else if (unitStyle == Verbosity.LONG) {
      // Long style also counts total hours, so 90061 yields hour, minute and second parts of 25, 1
      // and 1, joined by the separator resource.
      val totalHours = secondsLong / 3600
      val parts = mutableListOf<String>()

      if (totalHours > 0)
        parts.add(
          context.resources.getQuantityString(
            R.plurals.plurals_hours,
            totalHours.toInt(),
            totalHours.toInt()
          )
        )
      if (minutes > 0)
        parts.add(
          context.resources.getQuantityString(
            R.plurals.plurals_minutes,
            minutes.toInt(),
            minutes.toInt()
          )
        )
      // Seconds are added when they are nonzero or when the whole duration is zero. So 0 still
      // yields a seconds part, while 3600 yields only an hours part.
      if (secondsLong == 0L || secondsRemaining > 0)
        parts.add(
          context.resources.getQuantityString(
            R.plurals.plurals_seconds,
            secondsRemaining.toInt(),
            secondsRemaining.toInt()
          )
        )

      return parts.joinToString(context.getString(R.string.formatter_period_separator))
    } else {
      return if (days > 0) {
        context.getString(
          R.string.formatter_duration_days,
          hours.toString(),
          minutes.toString(),
          secondsRemaining.toString(),
          days.toString()
        )
      } else if (hours > 0) {
        context.getString(
          R.string.formatter_duration_hours,
          hours.toString(),
          minutes.toString(),
          secondsRemaining.toString()
        )
      } else if (minutes > 0) {
        context.getString(
          R.string.formatter_duration_minutes,
          minutes.toString(),
          secondsRemaining.toString()
        )
      } else {
        context.getString(R.string.formatter_duration_seconds, secondsRemaining.toString())
      }
    }
  }
}
