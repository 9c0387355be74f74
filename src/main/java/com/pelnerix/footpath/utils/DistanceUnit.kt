/*
 * Decides which distance units to use: a valid saved "fph_units" preference wins, otherwise the
 * device locale's country picks imperial or metric, and getLabelResId maps a choice, or the lack
 * of one, to a label string.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import java.util.Locale

enum class DistanceUnit(val value: String) {
  METRIC("metric"),
  IMPERIAL("imperial"),
  NAUTICAL("nautical");

  companion object {
    fun resolveUnits(context: Context): DistanceUnit {
      // Unlike localeDefaultUnits, this also treats GB as imperial when nothing is saved.
      return getSavedUnits(context) ?: when (Locale.getDefault().country) {
        "GB", "LR", "MM", "US" -> IMPERIAL
        else -> METRIC
      }
    }

    fun getSavedUnits(context: Context): DistanceUnit? {
      val value = PreferenceManager
          .getDefaultSharedPreferences(context)
          .getString("fph_units", "system")
      // The "system" default and any unknown stored string match no entry, giving null.
      return values().find { it.value == value }
    }

    fun getCurrentUnits(context: Context): DistanceUnit {
      return getSavedUnits(context) ?: localeDefaultUnits()
    }

    fun isUnitsUnset(context: Context): Boolean {
      return getSavedUnits(context) == null
    }

    fun localeDefaultUnits(): DistanceUnit {
      val locale = Locale.getDefault()
      return when (locale.country) {
        "LR", "MM", "US" -> IMPERIAL
        else -> METRIC
      }
    }

    fun getLabelResId(unit: DistanceUnit?): Int {
      return when (unit) {
        METRIC -> R.string.units_metric
        IMPERIAL -> R.string.units_imperial
        NAUTICAL -> R.string.units_nautical
        else -> if (localeDefaultUnits() == METRIC)
          R.string.units_default_metric
        else
          R.string.units_default_imperial
      }
    }
  }
}
