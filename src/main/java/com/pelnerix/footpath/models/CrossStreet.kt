/*
 * Holds one cross street entry read from JSON; modifier, shape and sideOfStreet start unassigned
 * and throw if read before being set, while Shape is immutable.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CrossStreet {
    var allowed: Boolean = false
    var crossStreet: Boolean = false
    lateinit var modifier: String
    var name: String? = null
    lateinit var shape: Shape
    lateinit var sideOfStreet: String

    @JsonClass(generateAdapter = true)
    data class Shape(
        val shapeIndex: Int,
        val heading: Float,
        val turnAngle: Float
    )
}
