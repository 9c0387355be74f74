/*
 * Predicate that keeps points whose x is at most maxX, inclusive.
 */
package com.pelnerix.footpath.tracks

import android.graphics.PointF

internal class PointXFilter(private val maxX: Float) : (PointF) -> Boolean {
    override fun invoke(point: PointF) = point.x <= maxX
}
