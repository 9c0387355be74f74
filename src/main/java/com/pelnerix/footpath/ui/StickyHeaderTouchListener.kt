/*
 * Intercepts a touch-down (action 0, ACTION_DOWN) whose y is at or above the cached header's
 * bottom, so taps on the pinned header are kept from the rows beneath it. With no cached header,
 * that bound is 0.
 */
package com.pelnerix.footpath.ui

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

internal class StickyHeaderTouchListener(private val decoration: StickyHeaderDecoration) : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
        return motionEvent.action == 0 && motionEvent.y <= (decoration.cachedHeader?.second?.itemView?.bottom
            ?: 0)
    }
}
