/*
 * Five mutable Double fields, each starting at 0.0, that callers set after creating the object.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ElevationStats {
    var distance = 0.0
    var ascent = 0.0
    var descent = 0.0
    var ascentDistance = 0.0
    var descentDistance = 0.0

    companion object
}
