/*
 * Wraps the material bottom sheet behavior so dragging can be switched off and so a touch that
 * lands on the child view with id ignoreTouchFrame never starts a drag. Both touch overrides check
 * the flag set by setDraggingEnabled, then the ignored frame, and only then pass the event to the
 * base behavior.
 */
package com.google.android.material.bottomsheet

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.pelnerix.footpath.R

class DraggableBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet)
  : BottomSheetBehavior<V>(context, attrs) {
  private var enabled: Boolean = true
  private var ignoreTouchFrame: View? = null
  private val visibleRect = Rect()

  /**
   * Finds the frame once and caches it. While the lookup finds nothing, it is tried again on each
   * call and the answer is false.
   */
  private fun isTouchInIgnoredFrame(child: V, event: MotionEvent): Boolean {
    if (ignoreTouchFrame == null) {
      ignoreTouchFrame = child.findViewById(R.id.ignoreTouchFrame)
    }

    return ignoreTouchFrame?.let {
      it.getGlobalVisibleRect(visibleRect)
      visibleRect.contains(event.rawX.toInt(), event.rawY.toInt())
    } ?: false
  }

  override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent) = when {
    !enabled -> false
    isTouchInIgnoredFrame(child, event) -> false
    else -> try {
      super.onInterceptTouchEvent(parent, child, event)
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
      false
    }
  }

  /**
   * Depth-first, pre-order search. The view itself wins if it is shown and has nested scrolling
   * enabled; otherwise the first match among its children, in index order, is returned.
   */
  override fun findScrollingChild(view: View): View? {
    if (view.isShown && view.isNestedScrollingEnabled) {
      return view
    }
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        val scrollingChild = findScrollingChild(view.getChildAt(i))
        if (scrollingChild != null) {
          return scrollingChild
        }
      }
      return null
    }
    return null
  }

  fun setDraggingEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent) = when {
    !enabled -> false
    // Only the down event is checked. A gesture that starts outside the frame keeps reaching the
    // base handler even after it moves over the frame.
    event.actionMasked == MotionEvent.ACTION_DOWN && isTouchInIgnoredFrame(child, event) -> false
    else -> try {
      super.onTouchEvent(parent, child, event)
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
      false
    }
  }
}
