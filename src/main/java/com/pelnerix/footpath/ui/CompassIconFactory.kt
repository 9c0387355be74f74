/*
 * Draws a compass needle icon into a new 240x200 ARGB bitmap for a heading in degrees, with a
 * short tick for each heading in the intersections list. The two public entry points create the
 * bitmap and canvas and pass them to a private drawer. Each drawer flips the canvas so y grows
 * upward and places the needle base so it rises as the needle turns sideways, with the tip 85
 * units away. It then paints ticks, a stroked shaft from the bottom edge and a filled arrowhead at
 * the tip. The ring variant also paints a ring, a filled hub and an arc that follows the heading,
 * reusing one Paint that it resets before each shape.
 */
package com.pelnerix.footpath.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.annotation.ColorInt
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders the compass map icons as bitmaps.
 */
object CompassIconFactory {
    /**
     * Draws the compass map icon as a bitmap which points toward a specific [degrees] and displays
     * the given [intersections].
     */
    fun renderCompassIcon(
        degrees: Float,
        intersections: List<Float>,
        @ColorInt needleColor: Int,
        @ColorInt tickColor: Int,
    ): Bitmap {
        // All coordinates below assume this size: centerX 120 is the horizontal middle, and the
        // flip translates by the height, 200.
        val bitmap = Bitmap.createBitmap(
            240,
            200,
            Bitmap.Config.ARGB_8888,
        )

        val canvas = Canvas(bitmap)

        // drawNeedle pairs every save with a restore, so the returned bitmap's canvas holds no
        // leftover transform.
        drawNeedle(canvas, degrees, intersections, needleColor, tickColor)

        return bitmap
    }

    /**
     * Same bitmap as renderCompassIcon, but the drawing adds a ring, a hub filled with hubColor
     * and an arc that sweeps with the heading.
     */
    fun renderCompassIconWithRing(
        degrees: Float,
        intersections: List<Float>,
        @ColorInt needleColor: Int,
        @ColorInt tickColor: Int,
        @ColorInt hubColor: Int,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(
            240,
            200,
            Bitmap.Config.ARGB_8888,
        )

        val canvas = Canvas(bitmap)

        drawNeedleWithRing(canvas, degrees, intersections, needleColor, tickColor, hubColor)

        return bitmap
    }

    private fun drawNeedleWithRing(
        canvas: Canvas,
        degrees: Float,
        intersections: List<Float>,
        @ColorInt needleColor: Int,
        @ColorInt tickColor: Int,
        @ColorInt hubColor: Int,
    ) {
        // The ring drawer uses its own Paint holder, separate from the one drawNeedle uses.
        val paint = RingPaintHolder.paint

        // Worked example: at 0 degrees the base is (120, 75) and the tip is (120, 160), straight
        // up once flipped. At 90 degrees sin is 1, so the base rises to (120, 100) and the tip is
        // (205, 100).
        val radians = degrees * PI.toFloat() / 180f
        val centerX = 120f
        // the base of the needle rises as the needle turns sideways
        val centerY = 75f + 25f * abs(sin(radians))
        val pointX = centerX + sin(radians) * 85f
        val pointY = centerY + cos(radians) * 85f

        // flip the canvas so that y grows upward
        canvas.save()
        // After this translate and the flip below, a point at y draws at bitmap row 200 - y, so y
        // = 0 is the bottom edge.
        canvas.translate(0f, 200f)
        canvas.scale(1f, -1f)

        // Draw the ticks first so the needle draws over them
        intersections.forEach {
            // The tick angle follows the same convention as the needle, but its length is 65
            // instead of 85, so each tick stops short of where a needle tip at that angle would
            // be.
            val radians = it * PI.toFloat() / 180f
            val tickCenter = centerX + sin(radians) * 65f
            val tickPoint = centerY + cos(radians) * 65f
            // These nested save/restore pairs enclose no transforms, so the canvas state is
            // unchanged after each tick.
            canvas.save()
            val tick = Path().apply {
                moveTo(centerX, centerY)
                lineTo(tickCenter, tickPoint)
            }
            // Resetting clears the join, cap, style and color left by the previous shape before
            // this one is configured.
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.strokeWidth = 15f
            paint.strokeMiter = 10f
            canvas.save()
            paint.style = Paint.Style.STROKE
            paint.color = tickColor
            canvas.drawPath(tick, paint)
            canvas.restore()
            canvas.restore()
        }

        canvas.save()
        canvas.translate(pointX, pointY)
        // Rotating by -degrees in the flipped space maps the arrowhead's local +y onto (sin, cos)
        // of the heading. For example, at 90 degrees local (0, 1) maps to (1, 0), matching the
        // needle.
        canvas.rotate(-degrees)
        canvas.scale(0.85f, 0.85f)
        // The outline is a chevron with its point near local y = 27 and its wings near y = -19 to
        // -27, spanning about x = ±50. Scaled by 0.85, it is about 85 units wide.
        val needle = Path().apply {
            moveTo(3.38f, 26.09f)
            lineTo(48.6f, -19.3f)
            cubicTo(50.47f, -21.18f, 50.47f, -24.22f, 48.6f, -26.09f)
            cubicTo(47.47f, -27.23f, 45.85f, -27.72f, 44.28f, -27.41f)
            lineTo(0.94f, -18.7f)
            cubicTo(0.32f, -18.58f, -0.32f, -18.58f, -0.94f, -18.7f)
            lineTo(-44.28f, -27.41f)
            cubicTo(-46.87f, -27.93f, -49.39f, -26.24f, -49.91f, -23.64f)
            cubicTo(-50.22f, -22.07f, -49.73f, -20.44f, -48.6f, -19.3f)
            lineTo(-3.38f, 26.09f)
            cubicTo(-1.51f, 27.97f, 1.51f, 27.97f, 3.38f, 26.09f)
            close()
        }
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        needle.fillType = Path.FillType.EVEN_ODD
        paint.style = Paint.Style.FILL
        paint.color = needleColor
        canvas.drawPath(needle, paint)
        canvas.restore()

        // draw the ring over the ticks
        canvas.save()
        canvas.translate(centerX, centerY)
        // A 15-wide stroke at radius 37.5 covers radii 30 to 45 around the needle base.
        val ringRadius = 37.5f
        val ring = Path().apply {
            val rect = RectF(-ringRadius, -ringRadius, ringRadius, ringRadius)
            addOval(rect, Path.Direction.CW)
        }
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 15f
        paint.strokeMiter = 10f
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = tickColor
        canvas.drawPath(ring, paint)
        canvas.restore()
        canvas.restore()

        // draw the needle over the ring but under its center
        canvas.save()
        // The translate by 100 and offsetX of -100 cancel, so the shaft starts at (120, 0) on the
        // bottom edge, goes up to the base and bends to the tip. The round join smooths the bend.
        canvas.translate(100f, 0f)
        val offsetX = -100f
        val offsetY = 0f
        val path = Path().apply {
            moveTo(20f, offsetY)
            lineTo(20f, offsetY + centerY)
            lineTo(offsetX + pointX, offsetY + pointY)
        }
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 30f
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 10f
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = needleColor
        canvas.drawPath(path, paint)
        canvas.restore()
        canvas.restore()

        // draw the center of the ring
        canvas.save()
        canvas.translate(centerX, centerY)
        // The 35-radius hub fills over the inner 5 units of the ring stroke and over the shaft at
        // the base. Its 10-wide outline then covers radii 30 to 40.
        val hubRadius = 35f
        val circle = Path().apply {
            val rect = RectF(-hubRadius, -hubRadius, hubRadius, hubRadius)
            addOval(rect, Path.Direction.CW)
        }
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = hubColor
        canvas.drawPath(circle, paint)
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 10f
        paint.strokeMiter = 10f
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = tickColor
        canvas.drawPath(circle, paint)
        canvas.restore()
        canvas.restore()

        // draw the arc
        canvas.save()
        canvas.translate(centerX, centerY)
        // With this rotation, arc angle 0 points straight down and positive sweep turns toward the
        // right. A sweep of 180 - degrees therefore ends exactly at the needle heading: at 0
        // degrees it covers the right half-circle, and at 90 degrees the quarter from down to
        // right.
        canvas.rotate(-90f)
        val arcRadius = 37.5f
        val arc = Path().apply {
            val rect = RectF(-arcRadius, -arcRadius, arcRadius, arcRadius)
            addArc(rect, 0f, 180f - degrees)
        }
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 30f
        // Round caps make both ends of the 30-wide arc rounded.
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeMiter = 10f
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = needleColor
        canvas.drawPath(arc, paint)
        canvas.restore()
        canvas.restore()

        // Undoes the y-flip saved before the first tick, leaving the canvas as the caller gave it.
        canvas.restore()
    }

    /**
     * Same geometry as drawNeedleWithRing without the ring, hub and arc. Here the shaft is drawn
     * before the arrowhead, so the arrowhead covers the shaft's end.
     */
    private fun drawNeedle(
        canvas: Canvas,
        degrees: Float,
        intersections: List<Float>,
        @ColorInt needleColor: Int,
        @ColorInt tickColor: Int,
    ) {
        // flip the canvas so that y grows upward
        canvas.save()
        canvas.translate(0f, 200f)
        canvas.scale(1f, -1f)

        val paint = NeedlePaintHolder.paint

        val radians = degrees * PI.toFloat() / 180f
        val centerX = 120f
        // the base of the needle rises as the needle turns sideways
        val centerY = 75f + 25f * abs(sin(radians))
        val pointX = centerX + sin(radians) * 85f
        val pointY = centerY + cos(radians) * 85f

        // Draw the ticks first so the needle draws over them
        intersections.forEach {
            val radians = it * PI.toFloat() / 180f
            val tickCenter = centerX + sin(radians) * 65f
            val tickPoint = centerY + cos(radians) * 65f
            canvas.save()
            val tick = Path().apply {
                moveTo(centerX, centerY)
                lineTo(tickCenter, tickPoint)
            }
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.strokeWidth = 15f
            paint.strokeMiter = 10f
            canvas.save()
            paint.style = Paint.Style.STROKE
            paint.color = tickColor
            canvas.drawPath(tick, paint)
            canvas.restore()
            canvas.restore()
        }

        canvas.save()
        canvas.translate(100f, 0f)
        val offsetX = -100f
        val offsetY = 0f
        val path = Path().apply {
            moveTo(20f, offsetY)
            lineTo(20f, offsetY + centerY)
            lineTo(offsetX + pointX, offsetY + pointY)
        }
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 30f
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 10f
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = needleColor
        canvas.drawPath(path, paint)
        canvas.restore()
        canvas.restore()

        canvas.save()
        canvas.translate(pointX, pointY)
        canvas.rotate(-degrees)
        canvas.scale(0.85f, 0.85f)
        val needle = Path().apply {
            moveTo(3.38f, 26.09f)
            lineTo(48.6f, -19.3f)
            cubicTo(50.47f, -21.18f, 50.47f, -24.22f, 48.6f, -26.09f)
            cubicTo(47.47f, -27.23f, 45.85f, -27.72f, 44.28f, -27.41f)
            lineTo(0.94f, -18.7f)
            cubicTo(0.32f, -18.58f, -0.32f, -18.58f, -0.94f, -18.7f)
            lineTo(-44.28f, -27.41f)
            cubicTo(-46.87f, -27.93f, -49.39f, -26.24f, -49.91f, -23.64f)
            cubicTo(-50.22f, -22.07f, -49.73f, -20.44f, -48.6f, -19.3f)
            lineTo(-3.38f, 26.09f)
            cubicTo(-1.51f, 27.97f, 1.51f, 27.97f, 3.38f, 26.09f)
            close()
        }
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        needle.fillType = Path.FillType.EVEN_ODD
        paint.style = Paint.Style.FILL
        paint.color = needleColor
        canvas.drawPath(needle, paint)
        canvas.restore()

        canvas.restore()
    }

    /**
     * Each holder creates its Paint when the object is first accessed. Every shape overwrites that
     * Paint's settings after a reset, so no setting carries over between drawings.
     */
    private object NeedlePaintHolder {
        val paint = Paint()
    }
    private object RingPaintHolder {
        val paint = Paint()
    }
}
