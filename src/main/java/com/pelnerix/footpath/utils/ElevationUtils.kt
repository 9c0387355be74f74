/*
 * Groups one numeric helper with Android view helpers. The numeric helper interpolates y linearly
 * over a list of points keyed by x distance. The slide and fade helpers build view animations,
 * mostly lasting 200 ms, or 0 ms when animated is false, and attach a listener made from the view
 * to the exit motions. The keyboard helpers go through the InputMethodManager system service. The
 * Activity helpers switch the light status and navigation bar flags on the decor view from Android
 * 10 (API 29) onward.
 */
package com.pelnerix.footpath.utils

import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import com.pelnerix.footpath.api.binarySearch

/**
 * Generic Elevation Helpers
 */

fun List<PointF>.interpolatedValueAt(meters: Float): Float? {
    if (this.isEmpty()) return null

    // Points must be sorted by x. The result is treated as the index of the first point to the
    // right of meters, where 0 means before the first point and size means past the last one.
    val idx = this.binarySearch { it.x <= meters }

    if (idx == 0) return this.first().y
    if (idx >= this.size) return this.last().y

    val (leftX, leftY) = this[idx - 1]
    val (rightX, rightY) = this[idx]

    // Clamps to the bracketing pair, so a meters value equal to a point's x returns that point's y
    // exactly.
    if (meters <= leftX) return leftY
    if (meters >= rightX) return rightY

    // Linear interpolation. For example, with points (0, 10) and (100, 20) at 25 m, the result is
    // 10 * 25 / 100 + 10 = 12.5.
    return (rightY - leftY) * (meters - leftX) / (rightX - leftX) + leftY
}

/**
 * AnimationExtensions
 */

fun View.slideUpToTop(animated: Boolean = true) {
    this.visibility = View.VISIBLE

    val aAlpha = AlphaAnimation(1.0f, 0.0f)

    val aTranslate = TranslateAnimation(0.0f, 0.0f, 0.0f, (-height).toFloat())

    // Passing true shares the set's interpolator with both children, so the move and the fade
    // speed up together.
    AnimationSet(true).apply {
        addAnimation(aTranslate)
        addAnimation(aAlpha)
        // A zero duration still runs the set, so the end listener fires and the view reaches its
        // end state with no motion.
        duration = if (animated) 200 else 0
        interpolator = AccelerateInterpolator()
        setAnimationListener(InvisibleAfterAnimationListener(this@slideUpToTop))
        startAnimation(this)
    }
}

fun View.slideUpFromBottom(animated: Boolean = true) {
    this.visibility = View.VISIBLE

    TranslateAnimation(0.0f, 0.0f, this.height.toFloat(), 0.0f).apply {
        duration = if (animated) 200 else 0
        interpolator = DecelerateInterpolator()
        startAnimation(this)
    }
}

fun View.slideDownFromTop(animated: Boolean = true) {
    this.visibility = View.VISIBLE

    val aAlpha = AlphaAnimation(0.0f, 1.0f)
    val aTranslate = TranslateAnimation(0.0f, 0.0f, (-height).toFloat(), 0.0f)

    AnimationSet(true).apply {
        addAnimation(aTranslate)
        addAnimation(aAlpha)
        this.duration = if (animated) 200 else 0
        interpolator = DecelerateInterpolator()
        startAnimation(this)
    }
}

fun View.slideDownToBottom(animated: Boolean = true) {
    this.visibility = View.VISIBLE

    TranslateAnimation(0.0f, 0.0f, 0.0f, this.height.toFloat()).apply {
        duration = if (animated) 200 else 0
        interpolator = AccelerateInterpolator()

        setAnimationListener(HideAfterAnimationListener(this@slideDownToBottom))

        startAnimation(this)
    }
}

fun View.slideOutToRight(animated: Boolean = true) {
    AnimationSet(true).apply {
        TranslateAnimation(0.0f, this@slideOutToRight.width.toFloat(), 0.0f, 0.0f).apply {
            duration = if (animated) 200 else 0
            addAnimation(this)
        }

        AlphaAnimation(1.0f, 0.0f).apply {
            // The fade ends 50 ms before the slide, so the view is already transparent for the
            // last part of the move.
            duration = if (animated) 150 else 0
            addAnimation(this)
        }

        interpolator = AccelerateInterpolator()
        setAnimationListener(VanishAfterAnimationListener(this@slideOutToRight))
        startAnimation(this)
    }
}

fun View.fadeOut() {
    val animation = AlphaAnimation(1.0f, 0.0f)
    animation.duration = 200
    animation.interpolator = AccelerateInterpolator()
    animation.setAnimationListener(GoneAfterAnimationListener(this))
    startAnimation(animation)
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.showSoftKeyboard() {
    // Focus is taken first because showSoftInput expects the focused view that will receive input.
    this.requestFocus()
    val im = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    im.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    val im = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the window token, so any attached view in the window can close the keyboard, focused or
    // not.
    im.hideSoftInputFromWindow(this.windowToken, 0)
}

fun Activity.setLightStatusBar(light: Boolean) {
    // Below API 29 the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val decor = window.decorView
        if (light) {
            // A bitwise or sets only the light-status flag and keeps the other system UI flags.
            decor.systemUiVisibility =
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // A bitwise and with the inverted mask clears only that flag.
            decor.systemUiVisibility =
                decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

fun Activity.setLightNavigationBar(light: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val decor = window.decorView
        if (light) {
            decor.systemUiVisibility =
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            decor.systemUiVisibility =
                decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
    }
}
