/*
 * Carries the save-waypoint screen's navigation arguments and converts them to and from a Bundle
 * under fixed string keys. toBundle and fromBundle must spell every key the same way, or that
 * value reads back as its default.
 */
package com.pelnerix.footpath.waypoints

import android.os.Bundle
import androidx.navigation.NavArgs

data class SaveWaypointArgs(
    val title: String?,
    val notes: String?,
    val isEditing: Boolean,
    val type: String?,
    val lat: Float,
    val lng: Float,
    val showBookmark: Boolean
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("title", this.title)
        result.putString("notes", this.notes)
        result.putBoolean("isEditing", this.isEditing)
        result.putString("type", this.type)
        result.putFloat("lat", this.lat)
        result.putFloat("lng", this.lng)
        result.putBoolean("showBookmark", this.showBookmark)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SaveWaypointArgs {
            bundle.classLoader = SaveWaypointArgs::class.java.classLoader
            // A missing key reads as null for a string, false for a boolean and 0f for a float. A
            // bundle without lat or lng therefore yields coordinates 0, 0, not an error.
            return SaveWaypointArgs(
                bundle.getString("title"), bundle.getString("notes"), bundle.getBoolean("isEditing"),
                bundle.getString("type"), bundle.getFloat("lat"), bundle.getFloat("lng"),
                bundle.getBoolean("showBookmark")
            )
        }
    }
}
