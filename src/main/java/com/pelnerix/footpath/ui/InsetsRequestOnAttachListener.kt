package com.pelnerix.footpath.ui

import android.view.View

/**
 * A [View.OnAttachStateChangeListener] that requests apply insets when the view is attached to
 * the window.
 */
class InsetsRequestOnAttachListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Removed before requesting, so insets are requested on the first attach only, not on
        // every re-attach.
        v.removeOnAttachStateChangeListener(this)
        v.requestApplyInsets()
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
