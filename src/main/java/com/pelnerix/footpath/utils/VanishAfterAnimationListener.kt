package com.pelnerix.footpath.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener

/**
 * Sets the visibility to GONE after the animation ends
 */
class VanishAfterAnimationListener(private val view: View) : AnimationListener {
  override fun onAnimationStart(animation: Animation?) {
  }

  /**
   * GONE removes the view from layout, unlike INVISIBLE, which keeps its space.
   */
  override fun onAnimationEnd(animation: Animation?) {
    view.visibility = View.GONE
  }

  override fun onAnimationRepeat(animation: Animation?) {
  }
}
