/*
 * Pairs a list of points with a snapped flag, serialisable by Moshi.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonClass
import kotlin.collections.List

@JsonClass(generateAdapter = true)
data class UndoState(
    val coordinates: List<Point>,
    val snapped: Boolean
)
