/*
 * Counts clicks on a view and, 300 ms after each click, reports a double click for two or more
 * counted clicks or a single click for exactly one.
 */
package com.pelnerix.footpath.ui

import android.os.Handler
import android.view.View

internal class DoubleClickListener(val listener: ClickCallback) : View.OnClickListener {
    private val handler = Handler()
    private var clickCount = 0

    override fun onClick(view: View) {
        clickCount += 1
        // Every click posts its own delayed check, but the first check resets the count, so with
        // two quick clicks the first reports a double and the second sees 0 and reports nothing.
        handler.postDelayed({
            if (clickCount >= 2) {
                listener.onDoubleClick(view)
            }
            if (clickCount == 1) {
                listener.onSingleClick(view)
            }
            clickCount = 0
        }, 300L)
    }
}
