/*
 * Subclass of RoundedDistanceFormatter that turns on fine small rounding and, in English locales,
 * replaces long-form texts of 0.2, 0.25 or 0.5 mile with spoken phrases.
 */
package com.pelnerix.footpath.utils

import android.content.Context

class DistanceFormatter3(context: Context) : RoundedDistanceFormatter(context) {
    init {
        useFineSmallRounding = true
    }

    override fun formatDistanceShort(meters: Double): String {
        // Uses the LONG form despite the method name, so the English substring checks below can
        // match its wording.
        val formattedString = formatDistance(meters, Verbosity.LONG)

        if (locale.language == "en" && useFineSmallRounding) {
            // English-language special cases
            if (formattedString.contains("0.2 mile") || formattedString.contains("0.25 mile")) {
                return "a quarter mile"
            } else if (formattedString.contains("0.5 mile")) {
                return "a half mile"
            }
        }
        return formattedString
    }
}
