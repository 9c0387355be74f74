/*
 * Elevation data as pairs of floats, turned into points that take each pair's first two values as
 * x and y.
 */
package com.pelnerix.footpath.api.responses

import android.graphics.PointF
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ElevationResponse(
    val elevations: List<List<Float>>
) {
    fun getPoints(): List<PointF> {
        return elevations.map { point ->
            PointF(point[0], point[1])
        }
    }
}
