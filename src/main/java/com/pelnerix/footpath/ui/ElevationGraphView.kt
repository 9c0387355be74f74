/*
 * Draws a route's elevation profile as a filled line graph with slope-coloured bands, distance
 * grid lines and labels, start and end dots, and one activity marker. Setting points rebuilds the
 * slope segments. Setting points, bounds or touchPoint, changing activities, or measuring or
 * resizing the view all run updateGraph, which recomputes graphLayout for the section under bounds
 * and asks for a redraw. onDraw maps every data value from xRange and yRange into pixels with
 * interpolateRange and flips y against the view height. yRange depends on graphLayout, so drawing
 * reflects the last successful updateGraph.
 */
package com.pelnerix.footpath.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.binarySearch
import com.pelnerix.footpath.api.clampedTo
import com.pelnerix.footpath.api.dpToPx
import com.pelnerix.footpath.api.interpolateRange
import com.pelnerix.footpath.api.spToPx
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.utils.Climb
import com.pelnerix.footpath.utils.ColorGrade
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.IndexedPoint
import com.pelnerix.footpath.utils.interpolatedValueAt
import com.pelnerix.footpath.utils.toSlopeSegments
import com.mapbox.turf.TurfConversion
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ElevationGraphView(context: Context, attrs: AttributeSet) :
    View(context, attrs) {
    /**
     * Each point is a (distance, elevation) pair. maxDistance reads the last x, and
     * computeGraphLayout binary-searches on x, so x values are expected to be in ascending order.
     */
    var points: List<PointF> = emptyList()
        set(value) {
            field = value
            // Segments are rebuilt before updateGraph so the slope bands drawn next match the new
            // points.
            segments = toSlopeSegments(value)
            updateGraph()
        }

    private var segments: List<Climb> = emptyList()

    /**
     * Holds pixel edges measured against the viewport width passed to computeGraphLayout. Null
     * means the whole width.
     */
    var bounds: RectF? = null
        set(value) {
            field = value
            updateGraph()
        }

    /**
     * Given in data units. It widens xRange and yRange so the touched spot always falls inside the
     * drawn area.
     */
    var touchPoint: PointF? = null
        set(value) {
            field = value
            updateGraph()
        }

    /**
     * Total route distance. It is 0 for an empty list, and both updateGraph and onDraw then skip
     * their work.
     */
    val maxDistance: Float
        get() = points.lastOrNull()?.x ?: 0f

    /**
     * For example, with maxDistance 5000 and a touch at x 5200, the range becomes 0..5200.
     */
    val xRange: ClosedFloatingPointRange<Float>
        get() {
            var min = 0f
            var max = maxDistance
            touchPoint?.let {
                min = min(it.x, min)
                max = max(it.x, max)
            }
            return min..max
        }
    /**
     * Uses graphLayout's lowest and highest points, so it is only as current as the last
     * updateGraph. The top is forced to at least 50 above the bottom: elevations 100 to 120 give
     * 100..150, so a near-flat profile is not stretched and the span is never zero.
     */
    val yRange: ClosedFloatingPointRange<Float>
        get() {
            var min = graphLayout.minElevation.y
            var max = graphLayout.maxElevation.y
            touchPoint?.let {
                min = min(it.y, min)
                max = max(it.y, max)
            }
            return min..max(max, min + 50f)
        }
    val xPixelRange: ClosedFloatingPointRange<Float>
        get() = 0f..width.toFloat()
    /**
     * Callers subtract the mapped value from height, so higher elevations land nearer the top of
     * the canvas.
     */
    val yPixelRange: ClosedFloatingPointRange<Float>
        get() = (paddingBottom.toFloat())..(height.toFloat() - paddingTop.toFloat())

    /**
     * An all-zero region until the first updateGraph that passes its guard. Only this view can
     * assign it.
     */
    var graphLayout: ElevationRegion = ElevationRegion(0f, 0f, 0f, PointF(0f, 0f), PointF(0f, 0f), 0f, 0f, 0f, 0f)
        private set

    /**
     * Skips work when there are no points, the distance is zero or the view has no width yet,
     * since computeGraphLayout divides by the width and by distances.
     */
    private fun updateGraph() {
        if (points.isNotEmpty() && maxDistance != 0f && width != 0) {
            graphLayout = computeGraphLayout(bounds, width.toFloat())
            // The paints take the current colours again.
            fillPaint.color = fillColor
            linePaint.color = lineColor
            midPointPaint.color = lineColor
            outlinePaint.color = lineColor
            invalidate()
            requestLayout()
        }
    }

    /**
     * Centred 30%-black text used for the distance labels under the grid lines.
     */
    private val labelPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.FILL
        textSize = spToPx(10f, resources)
        color = Color.BLACK
        alpha = (255 * 0.3).toInt()
        textAlign = Paint.Align.CENTER
    }

    /**
     * 10%-black stroke for the vertical grid lines, which onDraw clips to the filled area.
     */
    private val gridPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.STROKE
        color = Color.BLACK
        alpha = (255 * 0.1).toInt()
        strokeWidth = dpToPx(1f, resources)
    }

    /**
     * Its colour and alpha are overwritten for every slope segment in onDraw.
     */
    private val highlightPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.FILL
        color = Color.MAGENTA
        alpha = (255 * 0.7).toInt()
    }

    /**
     * These are copied into the fill, line, mid-point and outline paints at construction and again
     * in each updateGraph.
     */
    private var lineColor = 0xFF333333.toInt()
    private var fillColor = 0xFFEEEEEE.toInt()

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.FILL
        color = fillColor
    }
    private val linePaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.STROKE
        alpha = 255
        color = lineColor
        strokeWidth = dpToPx(2f, resources)
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val pointPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val midPointPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.FILL
        color = lineColor
    }
    private val outlinePaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.STROKE
        color = lineColor
        strokeWidth = dpToPx(1.5f, resources)
    }
    /**
     * Fill for the activity marker, with a soft 4dp shadow around it.
     */
    private val markerPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.FILL
        color = context.getColor(R.color.secondaryColor)
        setShadowLayer(dpToPx(4f, resources), 0f, 0f, 0x40000000)
    }
    private val markerStrokePaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = dpToPx(2f, resources)
    }

    /**
     * Formats label values with at most two fraction digits in the default locale.
     */
    private val numberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 2
    }
    /**
     * showFill controls both the area fill and the profile line. showSegments controls the slope
     * bands.
     */
    private var showFill = true
    var showSegments = true
    private var showExtras = true

    /**
     * Converts the bounds edges into distances: each edge is divided by viewportWidth, clamped to
     * 0..1, then multiplied by maxDistance. With viewportWidth 1000, edges 250 and 750, and
     * maxDistance 8000, the section is 2000..6000. Elevations interpolated at both edges frame the
     * stored points between them, so the statistics cover exactly that section.
     */
    fun computeGraphLayout(bounds: RectF?, viewportWidth: Float): ElevationRegion {
        val minElevation = points.minOfOrNull { it.y } ?: 0f
        val maxElevation = points.maxOfOrNull { it.y } ?: 0f
        val graphLeft = points.firstOrNull()?.x ?: 0f
        val graphRight = points.lastOrNull()?.x ?: 0f
        val contentWidth = this@ElevationGraphView.width.toFloat()
        val maxDistance = this.maxDistance
        val boundsLeft = ((bounds?.left ?: 0f) / viewportWidth)
            .clampedTo(0f..1f) * maxDistance
        val boundsRight = ((bounds?.right ?: contentWidth) / viewportWidth)
            .clampedTo(0f..1f) * maxDistance
        val leftElevation = points.interpolatedValueAt(boundsLeft) ?: 0f
        val rightElevation = points.interpolatedValueAt(boundsRight) ?: 0f
        val leftIndex = points.binarySearch { it.x < boundsLeft }
        val rightIndex = points.binarySearch { it.x <= boundsRight }
        val relevantPoints =
            listOf(PointF(boundsLeft, leftElevation)) +
                points.subList(leftIndex, rightIndex) +
                listOf(PointF(boundsRight, rightElevation))

        // Highest starts at the minimum and lowest at the maximum, so the first comparison
        // replaces them. The >= and <= tests make a later point win a tie.
        var highestPoint = PointF(graphLeft, minElevation)
        var lowestPoint = PointF(graphRight, maxElevation)
        var ascentDist = 0f
        var ascentMeters = 0f
        var descentDist = 0f
        var descentMeters = 0f
        // The list always has at least the two edge points, so first() is defined. The first step
        // pairs that point with itself: xDiff is 0, so it only updates the extremes.
        relevantPoints.fold(relevantPoints.first()) { prev, point ->
            val (prevX, prevY) = prev
            val (x, y) = point

            if (y >= highestPoint.y) {
                highestPoint = point
            }

            if (y <= lowestPoint.y) {
                lowestPoint = point
            }

            val xDiff = x - prevX
            val yDiff = y - prevY
            // Slope is NaN or infinite when xDiff is 0. It is only read after the xDiff > 0 check.
            val slope = yDiff / xDiff

            if (xDiff > 0) {
                // Flat steps count as ascent, but they add nothing to the metres.
                if (yDiff >= 0) {
                    ascentMeters += yDiff
                    // Distance only counts steeper than 1%. A rise of 0.5 over 100 adds 0.5 m but
                    // no distance.
                    if (abs(slope) > 0.01) {
                        ascentDist += xDiff
                    }
                } else {
                    // yDiff is negative here, so the descent total ends up zero or negative.
                    descentMeters += yDiff
                    if (abs(slope) > 0.01) {
                        descentDist += xDiff
                    }
                }
            }

            point
        }

        // The third argument is the mean slope between the two edges. If the edges coincide, it is
        // 0/0 or a division by zero.
        return ElevationRegion(
            boundsLeft,
            boundsRight,
            (rightElevation - leftElevation) / (boundsRight - boundsLeft),
            lowestPoint,
            highestPoint,
            ascentMeters,
            ascentDist,
            descentMeters,
            descentDist,
        )
    }

    /**
     * Draws in layers: the fill, slope bands clipped to the fill, grid lines and labels, the
     * profile line, the end dots, and finally the activity marker.
     */
    override fun onDraw(canvas: Canvas) {
        if (points.isEmpty() || maxDistance == 0f) {
            return
        }
        val graphScale = maxDistance / (
            points.lastOrNull()?.x
                ?: 0f
            )
        val path = Path()

        points.forEachIndexed { index, pointF ->
            val x = interpolateRange(
                pointF.x * graphScale,
                xRange,
                xPixelRange,
            )
            // Canvas y grows downward, so the mapped elevation is subtracted from the height.
            val y = height - interpolateRange(
                pointF.y,
                yRange,
                yPixelRange,
            )

            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }

        val xStart = interpolateRange(
            points.firstOrNull()?.x?.times(graphScale) ?: 0f,
            xRange,
            xPixelRange,
        )
        val xEnd = interpolateRange(
            points.lastOrNull()?.x?.times(graphScale) ?: 0f,
            xRange,
            xPixelRange,
        )
        // Closing the line down to the bottom edge between the first and last x gives the area
        // under the profile. It is reused as the clip for the bands and grid lines.
        val fill = Path(path)
        fill.lineTo(xEnd, height.toFloat())
        fill.lineTo(xStart, height.toFloat())
        fill.close()
        // Paired with the restore at the end of onDraw.
        canvas.save()
        if (showFill) {
            canvas.drawPath(fill, fillPaint)
        }
        if (showSegments) {
            canvas.save()
            canvas.clipPath(fill)
            segments.forEach { segment ->
                val x0 = interpolateRange(
                    segment.startDistance,
                    xRange,
                    xPixelRange,
                )
                val x1 = interpolateRange(
                    segment.endDistance,
                    xRange,
                    xPixelRange,
                )
                val slope = segment.grade
                // A segment takes the colour of the first grade band whose upper end is above its
                // grade. If no band matches, it gets transparent and alpha 0.
                val gradients = ColorGrade.createColorGradesForActivity(
                    ActivityType.Unknown,
                    context,
                )
                val color = gradients.firstOrNull {
                    slope < it.grades.endInclusive
                }?.color ?: Color.TRANSPARENT
                highlightPaint.color = color
                if (color != 0) {
                    // 179 is about 70% of 255, the same opacity highlightPaint starts with.
                    highlightPaint.alpha = 179
                } else {
                    highlightPaint.alpha = 0
                }
                canvas.drawRect(
                    x0,
                    0f,
                    x1,
                    height.toFloat(),
                    highlightPaint,
                )
            }
            canvas.restore()
        }

        val maxLabel = "99999"
        // The five-digit text is measured as the widest label expected.
        val labelWidth = labelPaint.measureText(maxLabel)
        val units = when (DistanceUnit.resolveUnits(context)) {
            DistanceUnit.METRIC -> "kilometers"
            DistanceUnit.IMPERIAL -> "miles"
            DistanceUnit.NAUTICAL -> "nauticalmiles"
        }
        // The number of metres in one display unit, for example 1000 for kilometres.
        val meters = TurfConversion.convertLength(1.0, units, "meters").toFloat()
        val length = ceil(maxDistance / meters).toInt()
        // This is the number of units each label must span so that labels sit about two label
        // widths apart. factor is the first step above it: 12000 m metric gives a length of 12;
        // with width 1080 and labelWidth 60, 12/9 ≈ 1.33, so factor is 2. If no step is large
        // enough, factor falls back to 1.
        val divisibleBy = length / ((width.toFloat() / labelWidth) / 2)
        val factor = listOf(
            0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f, 50f, 100f, 200f, 500f, 1e+3f, 2e+3f, 5e+3f, 1e+4f,
        )
            .firstOrNull { it > divisibleBy }
            ?: 1f
        // Rounds the section start down to a multiple of factor in display units. A start of 5300
        // m with factor 2 gives 4.
        val offset = (
            floor(graphLayout.startDistance / factor / meters) *
                factor
            )

        // At most 21 ticks are considered. Ticks at or below zero, or past the route's end, are
        // not drawn.
        for (i in 0..20) {
            val iLabel = i * factor + offset
            val distance = iLabel * meters
            val x = interpolateRange(
                distance,
                xRange,
                xPixelRange,
            )
            // Labels are placed 10dp below the view's bottom edge.
            val y = height.toFloat() + dpToPx(10f, resources)
            if (iLabel > 0 && distance <= maxDistance) {
                canvas.save()
                canvas.clipPath(fill)
                canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
                canvas.restore()
                canvas.drawText(
                    numberFormat.format(iLabel),
                    x,
                    y,
                    labelPaint,
                )
            }
        }
        // Drawn after the bands and grid lines so the line stays on top.
        if (showFill) {
            canvas.drawPath(path, linePaint)
        }
        // Circles at distance 0 and at the route's end. Only the end circle gets the inner dot.
        listOf(0f, maxDistance).forEachIndexed { idx, value ->
            val elevation = points.interpolatedValueAt(value) ?: 0f
            val x = interpolateRange(
                value,
                xRange,
                xPixelRange,
            )
            val y = height - interpolateRange(
                elevation,
                yRange,
                yPixelRange,
            )

            canvas.drawCircle(x, y, 10f, pointPaint)
            if (idx > 0) {
                canvas.drawCircle(x, y, 4f, midPointPaint)
            }
            canvas.drawCircle(x, y, 10f, outlinePaint)
        }

        // Mark the activity with the smallest offset inside the visible section
        val visibleRange =
            (graphLayout.startDistance * width / maxDistance - paddingLeft * 2)..
                (graphLayout.endDistance * width / maxDistance - paddingRight * 2)
        // Compares pixel positions of each activity's distance against the section edges narrowed
        // by twice the horizontal padding, then keeps the one with the smallest distanceFrom.
        val marker = activities.filter {
            (it.distanceAlong * width / maxDistance).toFloat() in visibleRange
        }.minByOrNull { it.distanceFrom }
        marker?.let {
            val distance = it.distanceAlong.toFloat()
            val x = interpolateRange(
                distance,
                xRange,
                xPixelRange,
            )
            val elevation = points.interpolatedValueAt(distance) ?: 0f
            val y = height - interpolateRange(
                elevation,
                yRange,
                yPixelRange,
            )
            // A 6dp shadowed dot with a white ring drawn over it.
            val radius = dpToPx(6f, resources)
            canvas.drawCircle(x, y, radius, markerPaint)
            canvas.drawCircle(x, y, radius, markerStrokePaint)
        }
        canvas.restore()
    }

    /**
     * Both hooks rerun updateGraph, because the layout depends on the view's width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        updateGraph()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateGraph()
    }

    var activities: List<IndexedPoint> = emptyList()
    set(value) {
        // Only the size and the first and last entries are compared. A list that differs only in
        // the middle is stored without triggering updateGraph, and it appears at the next draw.
        val areEqual = value.size == field.size &&
            value.firstOrNull() == field.firstOrNull() &&
            value.lastOrNull() == field.lastOrNull()
        field = value
        if (!areEqual) {
            updateGraph()
        }
    }
}
