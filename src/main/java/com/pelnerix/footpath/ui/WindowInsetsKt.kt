package com.pelnerix.footpath.ui

import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

/**
 * Margins become the system window insets plus the margins captured at registration. layoutParams
 * must be a MarginLayoutParams, or the cast throws.
 */
fun View.applyAllSystemInsets() {
    doOnApplyWindowInsets { v, insets, _, margins ->
        (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins(
                insets.systemWindowInsetLeft + margins.left,
                insets.systemWindowInsetTop + margins.top,
                insets.systemWindowInsetRight + margins.right,
                insets.systemWindowInsetBottom + margins.bottom,
            )
            // Reassigning layoutParams makes the view lay out again with the new margins.
            v.layoutParams = this
        }
    }
}

/**
 * Only the bottom padding follows the inset; the other sides keep their current padding.
 */
fun View.applyNavigationBarPaddingInsets() {
    doOnApplyWindowInsets { v, insets, padding, _ ->
        v.setPadding(
            v.paddingLeft,
            v.paddingTop,
            v.paddingRight,
            insets.systemWindowInsetBottom + padding.end,
        )
    }
}

fun View.applyStatusBarPaddingInsets() {
    doOnApplyWindowInsets { v, insets, padding, _ ->
        v.setPadding(
            v.paddingLeft,
            insets.systemWindowInsetTop + padding.start,
            v.paddingRight,
            v.paddingBottom,
        )
    }
}

/**
 * Calls [f] with the view's initial padding and margins whenever window insets are applied
 * to the view.
 */
fun View.doOnApplyWindowInsets(
    f: (View, WindowInsets, Span, WindowInsetsSide) -> Unit,
) {
    // Create a snapshot of the view's padding state
    val initialPadding = Span(
        startSection = paddingLeft,
        start = paddingTop,
        endSection = paddingRight,
        end = paddingBottom,
    )
    // Padding and margins are captured once, so each inset pass adds to the originals instead of
    // stacking: padding 16 plus a 24 inset stays 40, not 64 then 88. Views without margin params
    // count as zero margins.
    val initialMargins = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?.let {
            WindowInsetsSide(
                left = it.leftMargin,
                top = it.topMargin,
                right = it.rightMargin,
                bottom = it.bottomMargin,
            )
        }
        ?: WindowInsetsSide(0, 0, 0, 0)
    // This replaces any listener already set on the view.
    setOnApplyWindowInsetsListener { v, insets ->
        insets.consumeSystemWindowInsets()
        f(v, insets, initialPadding, initialMargins)
        insets
    }

    // Inset requests on a detached view are not dispatched.
    if (isAttachedToWindow) {
        // We're already attached, just request as normal
        requestApplyInsets()
    } else {
        // We're not attached to the hierarchy, add a listener to
        // request when we are
        addOnAttachStateChangeListener(InsetsRequestOnAttachListener())
    }
}
