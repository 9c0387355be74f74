/*
 * When the animation ends the held view is set to View.GONE, so it no longer takes layout space;
 * start and repeat callbacks do nothing.
 */
package com.pelnerix.footpath.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener

/**
 * Sets the visibility to GONE after the animation ends
 */
class InvisibleAfterAnimationListener(private val view: View) : AnimationListener {
  override fun onAnimationStart(animation: Animation?) {
  }

  override fun onAnimationEnd(animation: Animation?) {
    view.visibility = View.GONE
  }

  override fun onAnimationRepeat(animation: Animation?) {
  }
}
