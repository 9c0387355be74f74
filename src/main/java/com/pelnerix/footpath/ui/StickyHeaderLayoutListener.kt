package com.pelnerix.footpath.ui

import android.view.View

internal class StickyHeaderLayoutListener(private val decoration: StickyHeaderDecoration) : View.OnLayoutChangeListener {
    /**
     * A new size for the list means the cached header was measured for the old width, so it is
     * dropped and measured again on the next draw.
     */
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            decoration.cachedHeader = null
        }
    }
}
