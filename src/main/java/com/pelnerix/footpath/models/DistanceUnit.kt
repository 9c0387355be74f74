/*
 * Names the units a track split can use, three of distance and one of time, with plural names that
 * TrackSplit passes to TurfConversion.
 */
package com.pelnerix.footpath.models

enum class DistanceUnit {
    Mile,
    Kilometer,
    NauticalMile,
    Minute;

    fun getPluralName(): String {
        return when (this) {
            Mile -> "miles"
            Kilometer -> "kilometers"
            NauticalMile -> "nauticalmiles"
            Minute -> "minutes"
        }
    }

    companion object {
    }
}
