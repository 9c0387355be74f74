package com.pelnerix.footpath.utils

import com.mapbox.geojson.Point

/** Point along a route with metadata */
data class IndexedPoint(
    val point: Point,
    val index: Int,
    val distanceFrom: Double,
    val distanceAlong: Double,
    val segmentProgress: Double
)
