package com.pelnerix.footpath.tracks

import android.view.View
import android.view.WindowInsets
import com.pelnerix.footpath.ui.Span
import com.pelnerix.footpath.ui.WindowInsetsSide

/**
 * Changes only the bottom padding. Left, top and right keep their current values.
 */
internal object BottomInsetsPadder : ((View, WindowInsets, Span, WindowInsetsSide) -> Unit) {
    override fun invoke(
        view: View, insets: WindowInsets, padding: Span, sides: WindowInsetsSide
    ) = with(padding) {
        // Bottom padding is the span's end plus the bottom system inset. For example, end 48 with
        // inset 24 gives 72.
        view.setPadding(
            view.paddingLeft, view.paddingTop, view.paddingRight,
            end + insets.systemWindowInsetBottom
        )
    }
}
