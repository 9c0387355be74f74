package com.pelnerix.footpath.waypoints

import android.content.Context
import com.pelnerix.footpath.R

/**
 * The kind of a waypoint: its stored value and its icon.
 */
enum class WaypointType(val value: String, val iconRes: Int) {
    Generic("generic", R.drawable.ic_waypoint_generic),
    Parking("parking", R.drawable.ic_waypoint_parking),
    Water("water", R.drawable.ic_waypoint_water),
    Camp("camp", R.drawable.ic_waypoint_camp),
    Summit("summit", R.drawable.ic_waypoint_summit),
    Viewpoint("viewpoint", R.drawable.ic_waypoint_viewpoint);

    companion object {
        fun fromString(value: String?): WaypointType? = values().find { it.value == value }

        /**
         * Guesses the type from a title that names it, e.g. "Lake water source" gives Water.
         */
        fun estimate(title: String, context: Context): WaypointType? =
            values().find { it != Generic && title.contains(it.value, ignoreCase = true) }
    }
}
