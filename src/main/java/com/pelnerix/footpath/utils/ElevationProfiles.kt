package com.pelnerix.footpath.utils

import android.graphics.PointF
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Simplifies the elevation profile and returns the segments whose slope
 * exceeds a small threshold.
 */
fun toSlopeSegments(elevations: List<PointF>): List<Climb> {
    val ys = elevations.map { it.y }
    val min = ys.minOrNull() ?: 0f
    val max = ys.maxOrNull() ?: 0f
    val range = max - min
    // Tolerance is 2% of the elevation span: 10 for heights 100 to 600.
    val epsilon = (range * 0.02).toDouble()

    val coords = elevations.map { Coordinate(it.x.toDouble(), it.y.toDouble()) }
    val factory = GeometryFactory()
    val simplified = DouglasPeuckerSimplifier.simplify(factory.createLineString(coords.toTypedArray()), epsilon)

    val list = mutableListOf<Climb>()
    var last = elevations.firstOrNull()?.y ?: 0f
    var x0 = 0f
    simplified.coordinates.forEach {
        val x1 = it.x.toFloat()
        val y1 = it.y.toFloat()
        val slope = (y1 - last) / (x1 - x0)
        if (abs(slope) > 0.025) {
            val maxY = max(last, y1)
            val minY = min(last, y1)
            // Stops at the first point whose x goes backwards, keeping segments already collected.
            if (x1 < x0) return list
            list.add(Climb(x0, x1, slope, minY, maxY))
        }
        // Runs for skipped segments too, so each segment starts where the previous one ended.
        x0 = x1
        last = y1
    }
    return list
}

/**
 * Scales the X axis of a list of points so that the last point's X equals [scale].
 */
fun normalizeX(points: List<PointF>, scale: Float): List<PointF> {
    val lastX = points.lastOrNull()?.x ?: 0f
    // With scale 100 and last x 20, x 5 becomes 25.
    return points.map { PointF(it.x * scale / lastX, it.y) }
}
