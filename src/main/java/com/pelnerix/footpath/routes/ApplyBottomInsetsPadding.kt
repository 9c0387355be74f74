package com.pelnerix.footpath.routes

import android.view.View
import android.view.WindowInsets
import com.pelnerix.footpath.ui.Span
import com.pelnerix.footpath.ui.WindowInsetsSide

object ApplyBottomInsetsPadding : (View, WindowInsets, Span, WindowInsetsSide) -> Unit {
    override fun invoke(view: View, insets: WindowInsets, padding: Span, side: WindowInsetsSide) {
        // The system bottom inset is added to padding.end. For example, end 200 and inset
        // 48 give 248, and the other three sides are kept.
        view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            padding.end + insets.systemWindowInsetBottom
        )
    }
}
