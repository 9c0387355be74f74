/*
 * Renders a threeten Period as localized plural phrases for its years, months and days, joined by
 * a separator from resources.
 */
package com.pelnerix.footpath.utils

import android.content.Context

import com.pelnerix.footpath.R

class PeriodFormatter(context: Context) : UnitFormatter(context) {
    fun formatPeriod(
        period: org.threeten.bp.Period,
        unitStyle: Verbosity = Verbosity.LONG
    ): String {
        // Only positive components are added, so a zero or all-negative period returns an empty
        // string.
        val strings = mutableListOf<String>()
        if (period.years > 0) {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            strings.add(
                context.resources.getQuantityString(
                    R.plurals.plurals_years,
                    period.years,
                    period.years
                )
            )
        }

        if (period.months > 0) {
            strings.add(
                context.resources.getQuantityString(
                    R.plurals.plurals_months,
                    period.months,
                    period.months
                )
            )
        }

        if (period.days > 0) {
            strings.add(
                context.resources.getQuantityString(
                    R.plurals.plurals_days,
                    period.days,
                    period.days
                )
            )
        }

        // One year and three days gives two phrases with one separator between them.
        return strings.joinToString(
            separator = context.getString(R.string.formatter_period_separator)
        )
    }
}
