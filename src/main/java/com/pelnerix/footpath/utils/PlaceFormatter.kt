/*
 * Builds a one-line place label from a Place's locality, admin area and country, or returns null
 * when none of them is set.
 */
package com.pelnerix.footpath.utils

import android.content.Context

import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.Place

class PlaceFormatter(context: Context) : UnitFormatter(context) {
    fun formatPlace(place: Place): String? {
        val strings = mutableListOf<String>()
        if (place.locality != null) {
            strings.add(place.locality!!)
        }

        if (place.admin != null) {
            strings.add(place.admin!!)
        }

        // Country is only a fallback when no admin area exists, so a label never holds all three
        // parts.
        if (place.country != null && place.admin == null) {
            strings.add(place.country!!)
        }

        if (strings.size > 0) {
            return strings.joinToString(
                separator = context.getString(R.string.formatter_place_separator)
            )
        }

        return null
    }
}
