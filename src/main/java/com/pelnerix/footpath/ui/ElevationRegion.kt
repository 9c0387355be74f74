/*
 * Mutable holder for one distance range of an elevation profile, with its average grade, extreme
 * points, and ascent and descent totals.
 */
package com.pelnerix.footpath.ui

import android.graphics.PointF

data class ElevationRegion(
    var startDistance: Float,
    var endDistance: Float,
    var avgGrade: Float,
    var minElevation: PointF,
    var maxElevation: PointF,
    var ascent: Float,
    var ascentDistance: Float,
    var descent: Float,
    var descentDistance: Float
)
