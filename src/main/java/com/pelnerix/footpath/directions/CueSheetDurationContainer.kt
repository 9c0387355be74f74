/*
 * Sorts touches on this LinearLayout into taps and horizontal drags and reports them to a
 * registered TouchCallback. Each ACTION_DOWN resets the direction lock and records the start point
 * before the event reaches the GestureDetector, which turns a confirmed single tap into onTap.
 * Events the detector leaves unconsumed are checked for a horizontal drag, which goes to onDrag.
 */
package com.pelnerix.footpath.directions

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.LinearLayout
import kotlin.math.abs

class CueSheetDurationContainer(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private var callback: TouchCallback? = null
    private var gestureDetector: GestureDetector = GestureDetector(context, TapGestureListener())
    /**
     * Null means no direction is chosen yet; it is only ever set to true, so a gesture that starts
     * vertical can still lock horizontal on a later move.
     */
    private var horizontalScroll: Boolean? = null
    private var downX = 0f
    private var downY = 0f

    interface TouchCallback {
        fun onTap(event: MotionEvent)
        fun onDrag(event: MotionEvent)
    }

    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true makes the detector consume ACTION_DOWN, so this view claims the
            // gesture and keeps getting its later events.
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            callback?.onTap(e)
            return true
        }
    }

    fun setCallback(callback: TouchCallback) {
        this.callback = callback
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This reset has to run before the detector call, because the detector consumes
        // ACTION_DOWN and returns early.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            horizontalScroll = null
            downX = event.x
            downY = event.y
        }

        if (gestureDetector.onTouchEvent(event)) {
            return true
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Distances are measured from where the gesture went down.
                val yDist = event.y - downY
                val xDist = event.x - downX
                // The first mostly-horizontal move locks the gesture into a horizontal drag
                if (horizontalScroll == null && abs(xDist) > abs(yDist)) {
                    horizontalScroll = true
                }
                if (horizontalScroll == true) {
                    callback?.onDrag(event)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The locked drag's UP or CANCEL also goes to onDrag so the callback sees it end.
                if (horizontalScroll == true) {
                    callback?.onDrag(event)
                    return true
                }
            }
        }

        return false
    }
}
