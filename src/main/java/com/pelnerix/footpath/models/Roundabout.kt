/*
 * Describes a roundabout by an optional name, its turning direction and its exit angles.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import kotlin.collections.List

@JsonClass(generateAdapter = true)
data class Roundabout(
    val name: String?,
    val clockwise: Boolean,
    val exitAngles: List<Float>
)
