/*
 * Holds a timestamp and a duration that defaults to 0.0, serialized through a Moshi-generated
 * adapter.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class TrackMotionInterval(val timestamp: Date, val duration: Double = 0.0) {
    companion object
}
