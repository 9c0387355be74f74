/*
 * Watches touches passing to its children and reports a double tap when two finger lifts come
 * within 300 ms and 20 dp of each other.
 */
package com.pelnerix.footpath.ui

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.pelnerix.footpath.api.pixelsToDp
import kotlin.math.pow
import kotlin.math.sqrt

class DoubleTapViewGroup(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
  interface OnDoubleTapListener {
    fun onDoubleTap(event: MotionEvent)
  }

  private var lastTapTime: Long? = null
  private var lastTapPoint: PointF? = null
  private var listener: OnDoubleTapListener? = null

  fun setOnDoubleTapListener(listener: OnDoubleTapListener?) {
    this.listener = listener
  }

  /**
   * Returns false every time, so children still receive all events.
   */
  override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
    if (event?.action == MotionEvent.ACTION_UP) {
      lastTapTime?.let { lastTime ->
        lastTapPoint?.let { lastPoint ->
          val timeBetween = event.eventTime - lastTime
          val distanceBetweenPx =
            sqrt((event.x - lastPoint.x).pow(2) + (event.y - lastPoint.y).pow(2))
          val distanceDp = pixelsToDp(distanceBetweenPx, resources)
          if (timeBetween < 300
            && distanceDp < 20
          )
            listener?.onDoubleTap(event)
        }
      }
      // Every lift becomes the new reference, including the second tap of a pair, so a third quick
      // tap fires again; for example, lifts at 1000 and 1250 ms give 250, which is under 300.
      lastTapTime = event.eventTime
      lastTapPoint = PointF(event.x, event.y)
    }
    return false
  }
}
