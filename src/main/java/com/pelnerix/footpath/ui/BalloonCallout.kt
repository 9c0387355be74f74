package com.pelnerix.footpath.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.R

open class BalloonCallout(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
  init {
    inflate(context, R.layout.view_balloon_popup, this)
  }

  /**
   * Views from view_balloon_popup attach here: the first child, the arrow and the content frame.
   * Any later child goes inside balloon_content, so that frame must already exist.
   */
  override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
    // The first child and the arrow/content views are added directly; all other children go into the content frame
    val id = child.id
    if (childCount == 0
      || id == R.id.balloon_arrow
      || id == R.id.balloon_content
    ) {
      super.addView(child, index, params)
    } else {
      findViewById<FrameLayout>(R.id.balloon_content).addView(child, index, params)
    }
  }
}
