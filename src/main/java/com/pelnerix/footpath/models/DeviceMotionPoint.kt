/*
 * Holds one timed motion sample: an acceleration vector and an orientation quaternion. Moshi pairs
 * each annotated class with the JsonAdapter class of matching name in this package.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class DeviceMotionPoint(
    val timestamp: Date,
    val acceleration: Acceleration,
    val quaternion: Quaternion
) {
    @JsonClass(generateAdapter = true)
    data class Quaternion(val w: Double, val x: Double, val y: Double, val z: Double)

    @JsonClass(generateAdapter = true)
    data class Acceleration(val x: Double, val y: Double, val z: Double)

    companion object
}
