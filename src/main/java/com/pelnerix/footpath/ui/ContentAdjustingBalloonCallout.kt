/*
 * After each layout, shifts the inner content frame sideways so it stays at least 4 dp inside the
 * parent's edges, while the balloon itself stays in place.
 */
package com.pelnerix.footpath.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.dpToPx

/** Balloons that expand beyond parent's borders will be shifted to fit on screen. */
class ContentAdjustingBalloonCallout(context: Context, attrs: AttributeSet) : BalloonCallout(context, attrs) {
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    val desiredMargin = dpToPx(4f, resources)
    val parentOffset = translationX
    val parentWidth = (parent as View).width
    val childWidth = width
    // Left edge of the content frame in parent terms, assuming the frame is centred in this view
    // and taking translationX as the view's offset; for example, offset 100, width 300 and content
    // 200 give 150.
    val childX = parentOffset + childWidth / 2 - findViewById<FrameLayout>(R.id.balloon_content).width / 2

    when {
      childX < desiredMargin -> findViewById<FrameLayout>(R.id.balloon_content).translationX =
        desiredMargin - childX
      childX + findViewById<FrameLayout>(R.id.balloon_content).width > (parentWidth - desiredMargin) -> findViewById<FrameLayout>(
        R.id.balloon_content
      ).translationX = (-((childX + findViewById<FrameLayout>(R.id.balloon_content).width) - (parentWidth - desiredMargin)))
      else -> findViewById<FrameLayout>(R.id.balloon_content).translationX = 0f
    }
  }
}
