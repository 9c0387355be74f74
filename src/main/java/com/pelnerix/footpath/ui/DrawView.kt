/*
 * Draws a finger stroke as a red line while recording its touch points. Down, move and up events
 * each append a point to one shared Path and list. The listener hears when a stroke starts and, on
 * lift, gets the point list, and clear() empties both the path and the list.
 */
package com.pelnerix.footpath.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Displays a track being drawn from a motion event stream, while giving access to the point data. */
class DrawView(context: Context, attrs: AttributeSet) : View(context, attrs) {

  interface StrokeListener {
    fun onStrokeStart()
    fun onStrokeEnd(points: List<PointF>)
  }

  private val points = mutableListOf<PointF>()
  private var listener: StrokeListener? = null
  private val path = Path()
  private val paint = Paint().apply {
    isAntiAlias = true
    isDither = true
    xfermode = null
    style = Paint.Style.STROKE
    alpha = 0xff
    color = Color.RED
    strokeWidth = 5f
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
  }

  /**
   * moveTo happens only for the very first point, so a later stroke's first point is joined by a
   * line to the end of the previous stroke.
   */
  private fun addPoint(point: PointF) {
    if (points.isEmpty())
      path.moveTo(point.x, point.y)
    path.lineTo(point.x, point.y)
    invalidate()
    points.add(point)
  }

  fun clear() {
    path.reset()
    points.clear()
    invalidate()
  }

  /**
   * Changes the one Paint used for the whole path, so everything already drawn takes the new value
   * at the next redraw; nothing here calls invalidate.
   */
  var color: Int
    get() = paint.color
    set(value) {
      paint.color = value
    }
  var strokeWidth: Float
    get() = paint.strokeWidth
    set(value) {
      paint.strokeWidth = value
    }

  fun setListener(callback: StrokeListener) {
    listener = callback
  }

  override fun onDraw(canvas: Canvas?) {
    if (canvas == null) return
    canvas.save()
    canvas.drawPath(path, paint)
    canvas.restore()
  }

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    if (event == null) return false
    val point = PointF(event.x, event.y)
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        addPoint(point)
        listener?.onStrokeStart()
      }
      MotionEvent.ACTION_MOVE -> {
        addPoint(point)
      }
      MotionEvent.ACTION_UP -> {
        addPoint(point)
        // Passes the live list, not a copy; it keeps every stroke's points until clear() empties
        // it.
        listener?.onStrokeEnd(points)
      }
    }
    return true
  }
}
